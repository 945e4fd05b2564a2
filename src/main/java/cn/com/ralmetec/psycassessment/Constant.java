package cn.com.ralmetec.psycassessment;

/**
 * 程序常量
 */
public final class Constant {
    /** true 时忽略被踢下线的广播，并保留登录缓存 */
    public static final boolean IGNORE_KICK_USER = false;
    /** 没有任何记录使用的 id */
    public static final long DEFAULT_ILLEGAL_LONG_ID = -1L;
    /** 选取照片的临时目录 */
    public static final String PATH_IMAGE_TEMP_FOLDER = "psyc_temp";
    /** 接口服务器 */
    public static final String API_HOST = "http://api.example";
    /** 服务器返回的"未登录"状态码 */
    public static final int CODE_NOT_LOGIN = 401;
}

/*
 * Common base for serializable models: a numeric id plus creation and update timestamps.
 */
package cn.com.ralmetec.psycassessment.model;

import java.io.Serializable;

public class BaseModel implements Serializable {
    public long id;
    public long createTime;
    public long updateTime;

    /**
     * True only for a positive id, so zero (the default for an unset long) and negative ids count
     * as invalid.
     */
    public boolean isValidated(){
        return id>0;
    }
}

/*
 * Generic serializable response with a status code, a message and one data value of type T.
 */
package cn.com.ralmetec.psycassessment.api;

import java.io.Serializable;

public class RequestResult<T> implements Serializable{
    	public int code;
    	public String message;
    	
    	public T data;
    }

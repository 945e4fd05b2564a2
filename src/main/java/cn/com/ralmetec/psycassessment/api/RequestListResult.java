/*
 * Generic serializable list response with a status code, message, paging fields and an ArrayList
 * of T items.
 */
package cn.com.ralmetec.psycassessment.api;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestListResult<T> implements Serializable {
		public int code;
		public String message;
		public int pageSize;
		public int page;
		public int totalCount;
		
		public ArrayList<T> data;
	}

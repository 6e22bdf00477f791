/*
 * Plain bean for one question and its options. The getters and setters only read and write fields,
 * so ints default to 0, and strings and the options map stay null until set.
 */
package com.dratavio.user;

import java.util.Map;

/**
 * 问卷中的问题（t_question 表一行），type 0 单选，1 复选，其他为文本
 */
public class Question {
	private int id;
	private int vote_id;
	private String content;
	private int type;
	private int limit_type;
	private int seq;
	private String remark;
	private String version_timestamp;
	private Map<Integer, Option> options;	// 选项，以选项id为键

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getVote_id() {
		return vote_id;
	}

	public void setVote_id(int vote_id) {
		this.vote_id = vote_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLimit_type() {
		return limit_type;
	}

	public void setLimit_type(int limit_type) {
		this.limit_type = limit_type;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getVersion_timestamp() {
		return version_timestamp;
	}

	public void setVersion_timestamp(String version_timestamp) {
		this.version_timestamp = version_timestamp;
	}

	/**
	 * Returns the stored map itself, or null if setOptions was never called.
	 */
	public Map<Integer, Option> getOptions() {
		return options;
	}

	/**
	 * Keeps the caller's map itself, so later changes to that map show through getOptions.
	 */
	public void setOptions(Map<Integer, Option> options) {
		this.options = options;
	}
}

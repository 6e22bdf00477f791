/*
 * Plain bean for one answer option. It is tied to its question through question_id and carries the
 * same vote_id field that Question has; Question keeps its options in a map keyed by option id.
 */
package com.dratavio.user;

/**
 * 问题的选项（t_option 表一行）
 */
public class Option {
	private int id;
	private int question_id;
	private int vote_id;
	private String content;
	private int option_seq;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getQuestion_id() {
		return question_id;
	}

	public void setQuestion_id(int question_id) {
		this.question_id = question_id;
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

	public int getOption_seq() {
		return option_seq;
	}

	public void setOption_seq(int option_seq) {
		this.option_seq = option_seq;
	}
}

/*
 * A plain holder for one question record, with public string fields and matching accessors.
 */
package com.zalribex.shakeBean;

public class AnswerBean
{
	public String str_question; 		// 题目
	public String str_id;       		//题目id
	public String str_cid;      		// 城市code
	/**
	 * The field name is kept as "tyle", and its accessors are getTyle and setTyle.
	 */
	public String str_tyle;    		//题目类型(前端自用)
	public String str_context;  		// 题目备注、选项、提示等添加类容
	public String str_answer;   		//problem中的type=选择题这个字段有效返回标准答案，填空题和问答题放回空

	/**
	 * Each accessor only reads or writes its field, with no checks. Since the fields are public,
	 * callers may also bypass the accessors.
	 */
	public String getQuestion() {
		return str_question;
	}
	
	public void setQuestion(String str_question) {
		this.str_question = str_question;
	}
	
	public String getId() {
		return str_id;
	}  
	
	public void setId(String str_id) {
		this.str_id = str_id;
	}
	
	public String getCId() {
		return str_cid;
	}
	
	public void setCId(String str_cid) {
		this.str_cid = str_cid;
	}
	
	public String getTyle() {
		return str_tyle;
	}
	
	public void setTyle(String str_tyle) {
		this.str_tyle = str_tyle;
	}
	
	public String getContext() {
		return str_context;
	}
	
	public void setContext(String str_context) {
		this.str_context = str_context;
	}
	
	public String getAnswer() {
		return str_answer;
	}
	
	public void setAnswer(String str_answer) {
		this.str_answer = str_answer;
	}
	
	
}

package com.brabera.beepngo.protocol;

/**
 * Error details from the server. code is an Integer and may be null, so check it before passing it
 * to BraberaErrorCode.fromCode.
 */
public class BraberaErrorData {
	@KeepGson private Integer code;
	@KeepGson private String message;
	@KeepGson private String messageHtml;
	
	public Integer getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getMessageHtml() {
		return messageHtml;
	}
}

package com.neusoft.nmaf.im.beans;

public class MessageHeader {

	private String title;
	private String id;
	private String destination;
	private String terminator;

	
	public MessageHeader(String title, String id, String destination) {
		this.title = title;
		this.id = id;
		this.destination = destination;
	}
	
	public MessageHeader() {
	}


	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public String getDestination() {
		return destination;
	}

	public String getTerminator() {
		terminator = "\\u0000\"]";
		return terminator;
	}

	@Override
	public String toString() {
		StringBuffer message = new StringBuffer();
		message.append("[\"").append(getTitle()).append("\\n")
				.append("id:").append(getId());
		if (getDestination() != null && !getDestination().isEmpty()) {
			message.append("\\n").append("destination:")
					.append(getDestination());
		}
		message.append("\\n").append("\\n").append(getTerminator());
		return message.toString();
	}
}

// Stand-in for the framework's internal mail message between users.
package so.kernel.core.mail;

import java.io.Serializable;
import java.util.Date;

public class InnerMail implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String from;
	private final String to;
	private final String subject;
	private final String text;
	private final Date date;

	public InnerMail(String from, String to, String subject, String text, Date date) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.text = text;
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}
}

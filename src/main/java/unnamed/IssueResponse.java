/*
 * Gson-mapped reply to an issue lookup: a code, an Issue under "response" and an optional message;
 * success needs code 100 and an Issue present.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IssueResponse
{
	public static int CODE_INVALID = -1;
	public static int CODE_FAILED = -2;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("response")
	private Issue response;

	@Expose
	@SerializedName("message")
	private String message;

	public IssueResponse()
	{
	}

	/**
	 * message stays null on these locally built error replies, so getMessage only ever carries
	 * text from the server.
	 */
	public IssueResponse(int code)
	{
		this.code = code;
		this.response = null;
	}

	public boolean isSuccess()
	{
		return response != null && code == 100;
	}

	public Issue getResponse()
	{
		return response;
	}

	public String getMessage()
	{
		return message;
	}
}

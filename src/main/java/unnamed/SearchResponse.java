/*
 * Gson-mapped reply to a magazine search: a code, a list of SearchMagazine under "response" and an
 * optional message.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;

import java.util.List;

public class SearchResponse
{
	public static int CODE_INVALID = -1;
	public static int CODE_FAILED = -2;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("response")
	private List<SearchMagazine> magazines;

	@Expose
	@SerializedName("message")
	private String message;

	public SearchResponse()
	{
	}

	/**
	 * Error replies clear both magazines and message, so isSuccess is false; an empty list from
	 * the server, by contrast, still counts as success with code 100.
	 */
	public SearchResponse(int code)
	{
		this.code = code;
		this.magazines = null;
		this.message = null;
	}

	public boolean isSuccess()
	{
		return magazines != null && code == 100;
	}

	public List<SearchMagazine> getMagazines()
	{
		return magazines;
	}

	public String getMessage()
	{
		return message;
	}
}

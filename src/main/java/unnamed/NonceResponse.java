/*
 * Gson-mapped reply to the nonce request; the nonce sits one level down, inside the "response"
 * object, and success needs code 100 with that object present.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NonceResponse
{
	public static int CODE_INVALID = -1;
	public static int CODE_FAILED = -2;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("response")
	private NonceData response;

	public NonceResponse()
	{
	}

	public NonceResponse(int code)
	{
		this.code = code;
		this.response = null;
	}

	public boolean isSuccess()
	{
		return response != null && code == 100;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Null when the reply has no "response" object or that object lacks "nonce"; for example,
	 * {"code":100,"response":{}} makes isSuccess true yet still yields null here.
	 */
	public Long getNonce()
	{
		return response == null ? null : response.nonce;
	}

	class NonceData
	{
		@Expose
		@SerializedName("nonce")
		Long nonce;
	}
}

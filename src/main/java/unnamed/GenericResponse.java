/*
 * Generic Gson-mapped reply pairing a status code with a "response" payload of type T; success
 * needs code 100 and a non-null payload.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GenericResponse<T>
{
	public static int CODE_INVALID = -1;
	public static int CODE_FAILED = -2;
	public static int CODE_INVALID_ARGUMENT = -3;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("response")
	private T response;

	public GenericResponse()
	{
	}

	/**
	 * Local error replies carry CODE_INVALID (-1), CODE_FAILED (-2) or CODE_INVALID_ARGUMENT (-3);
	 * getCode tells them apart, since isSuccess is false for all of them.
	 */
	public GenericResponse(int code)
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

	public T getResponse()
	{
		return response;
	}
}

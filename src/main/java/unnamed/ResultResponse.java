/*
 * Same code-plus-payload reply as GenericResponse, but it reads the payload from a "result" field;
 * success needs code 100 and a non-null result.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultResponse<T>
{
	public static int CODE_INVALID = -1;
	public static int CODE_FAILED = -2;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("result")
	private T result;

	public ResultResponse()
	{
	}

	public ResultResponse(int code)
	{
		this.code = code;
		this.result = null;
	}

	public boolean isSuccess()
	{
		return result != null && code == 100;
	}

	public T getResult()
	{
		return result;
	}
}

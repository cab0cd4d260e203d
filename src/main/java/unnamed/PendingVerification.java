/*
 * Holds one purchase that still awaits verification: its signed JSON, signature, order id, product
 * id and a nonce. It is built either from a billing purchase or from a stored JSON object, and
 * toJson writes the same keys back, so a record survives being saved and reloaded.
 */
package unnamed;

import android.text.TextUtils;

import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

class PendingVerification
{
	private String signedData;
	private String signature;
	private String productId;
	private String orderId;
	private long nonce;

	PendingVerification(Purchase purchase, String productId, long nonce)
	{
		this.signedData = purchase.getOriginalJson();
		this.signature = purchase.getSignature();
		this.orderId = purchase.getOrderId();

		this.nonce = nonce;
		this.productId = productId;
	}

	PendingVerification( JSONObject json )
	{
		// Missing keys become empty strings rather than null.
		signedData = json.optString("signed_data", "");
		signature = json.optString("signature", "");
		orderId = json.optString("order_id", "");
		productId = json.optString("valnomex_product_id", "");

		long nonc = 0;
		try
		{
			// toJson stores the nonce as a string, so it is parsed back here; a value such as
			// "abc" throws and the nonce stays 0.
			nonc = Long.parseLong( json.optString("nonce", "0") );
		}
		catch (NumberFormatException e)
		{
			Logger.logVerbose(e);
		}

		nonce = nonc;
	}

	String getSignedData()
	{
		return signedData;
	}

	String getSignature()
	{
		return signature;
	}

	String getProductId()
	{
		return productId;
	}

	long getNonce()
	{
		return nonce;
	}

	boolean isProductEmpty()
	{
		return TextUtils.isEmpty( productId );
	}

	@Override
	public boolean equals(Object o)
	{
		if ( o instanceof PendingVerification )
		{
			// Product id and order id are left out of the comparison, so a reloaded record matches
			// its source when signed data, signature and nonce agree.
			return this.signedData.equals( ((PendingVerification) o).signedData ) &&
					this.signature.equals( ((PendingVerification) o).signature ) &&
					this.nonce == ( ((PendingVerification) o).nonce );
		}

		return false;
	}

	JSONObject toJson() throws JSONException
	{
		// Null fields are written as empty strings, matching what the JSON constructor reads back.
		JSONObject json = new JSONObject()
				.put("valnomex_product_id", productId != null ? productId : "" )
				.put("signature", signature != null ? signature : "" )
				.put("signed_data", signedData != null ? signedData : "" )
				.put("order_id", orderId != null ? orderId : "" )
				.put("nonce", Long.toString(nonce) );

		return json;
	}

	@Override
	public String toString()
	{
		// Returned when serialisation throws.
		String json = "invalid";

		try
		{
			json = toJson().toString();
		}
		catch (JSONException e) { }

		return json;
	}
}

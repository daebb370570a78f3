package com.talrarel.time.studio.STFramework.Purchase;

/**
 * The outcome of a billing operation: a billing service response code and a message.
 */
public class Result
{
	public Result(int iResponse, String iMessage)
	{
		mResponse = iResponse;
		mMessage = iMessage;
	}

	public int GetResponse()
	{
		return mResponse;
	}

	public String GetMessage()
	{
		return mMessage;
	}

	/**
	 * Only code 0 is success; every other code, user cancel included, is a failure.
	 */
	public boolean IsSuccess()
	{
		return mResponse == PurchaseManager.RESPONSE_OK;
	}

	public boolean IsFailure()
	{
		return !IsSuccess();
	}

	private int mResponse;
	private String mMessage;
}

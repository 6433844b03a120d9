/*
 * Contract with one operation, hide; DIModule binds it to PSDKBannersServiceWrapper.
 */
package com.privotec.mobile.acs.services;

public interface IBannersServiceWrapper
{
	public void hide();
}

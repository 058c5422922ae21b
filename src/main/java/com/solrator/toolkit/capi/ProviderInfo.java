/*
 * A mutable holder of a provider's name and type; both stay null until set.
 */
package com.solrator.toolkit.capi;

/**
 * Name and type of a cryptographic service provider.
 */
public class ProviderInfo {
	private String providerName;
	private ProviderType providerType;

	public ProviderInfo() {
	}

	/**
	 * Copies both fields, so later setter calls on either object leave the other unchanged.
	 */
	public ProviderInfo(ProviderInfo info) {
		this.providerName = info.providerName;
		this.providerType = info.providerType;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public void setProviderType(ProviderType providerType) {
		this.providerType = providerType;
	}
}

package com.raldefen.license.common.license;

/**
 * One product of a license and the edition licensed for it.
 */
public class LicensedProduct {
	public Product product;
	public ProductEdition edition;
}

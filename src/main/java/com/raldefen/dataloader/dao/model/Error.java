/*
 * Declares an empty Error model type with no fields or methods.
 */
package com.raldefen.dataloader.dao.model;

public class Error {
}

/*
 * Names the four record operations: insert, update, delete and upsert.
 */
package com.raldefen.dataloader.dao.model;

public enum Operation {
	insert, update, delete, upsert
}

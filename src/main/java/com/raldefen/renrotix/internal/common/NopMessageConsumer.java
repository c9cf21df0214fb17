/*
 * Discards every Message passed to it, null included, without doing anything.
 */
package com.raldefen.renrotix.internal.common;

import java.util.function.Consumer;

public class NopMessageConsumer implements Consumer<Message> {
	@Override
	public void accept(Message t) {
	}
}

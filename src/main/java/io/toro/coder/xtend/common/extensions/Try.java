package io.toro.coder.xtend.common.extensions;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

/**
 * Runs a block with a resource and closes the resource afterwards, also when the block throws.
 */
public final class Try {

    private Try() {
    }

    /**
     * Returns what the block returns. An exception from the block or from closing is rethrown as
     * it is, checked or not.
     */
    public static <T extends AutoCloseable, R> R tryWith(T resource, Function1<? super T, ? extends R> block) {
        try (T it = resource) {
            return block.apply(it);
        } catch (Exception e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    public static <T extends AutoCloseable> void tryWith(T resource, Procedure1<? super T> block) {
        tryWith(resource, it -> {
            block.apply(it);
            return null;
        });
    }
}

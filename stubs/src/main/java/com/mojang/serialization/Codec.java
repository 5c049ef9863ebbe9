// Stand-in for DataFixerUpper's Codec (not served by any registry): encodes to and decodes from a DynamicOps format.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Encoders and decoders here return plain values and take no prefix, where DataFixerUpper's return
 * DataResult.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec from a pair of functions over the ops' own values. */
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                // Runtime exceptions become error results; DataFixerUpper's Codec.of does not
                // catch them.
                try {
                    return DataResult.success(encoder.encode(ops, input));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }

            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                try {
                    return DataResult.success(decoder.decode(ops, input));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }
        };
    }

    /** The same codec seen through a pair of conversions. */
    default <S> Codec<S> xmap(Function<A, S> to, Function<S, A> from) {
        Codec<A> self = this;
        return of(new Encoder<>() {
            @Override public <T> T encode(DynamicOps<T> ops, S s) { return self.encodeStart(ops, from.apply(s)).getOrThrow(); }
        }, new Decoder<>() {
            @Override public <T> S decode(DynamicOps<T> ops, T t) { return to.apply(self.parse(ops, t).getOrThrow()); }
        });
    }

    interface Encoder<A> {
        <T> T encode(DynamicOps<T> ops, A input);
    }

    interface Decoder<A> {
        <T> A decode(DynamicOps<T> ops, T input);
    }

    Codec<String> STRING = of(new Encoder<>() {
        @Override public <T> T encode(DynamicOps<T> ops, String s) { return ops.createString(s); }
    }, new Decoder<>() {
        @Override public <T> String decode(DynamicOps<T> ops, T t) { return ops.getStringValue(t).getOrThrow(); }
    });
}

// Stand-in for DataFixerUpper's Codec: a plain replacement so this mod runs here; not Mojang's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/** Encodes values of A into any DynamicOps form and decodes them back. */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            // This stub ignores prefix and stops at the first element that fails to encode,
            // returning only that element's message, unlike DataFixerUpper, whose list codec
            // builds into the prefix through a list builder.
            @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            @Override public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : stream.toList()) {
                        DataResult<A> r = self.parse(ops, t);
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, input));
                });
            }
        };
    }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(prefix == null || prefix.equals(ops.empty()) ? ops.createMap(java.util.Map.of()) : prefix);
            }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(value.get(), input)); }
        };
    }

    private static <A> Codec<A> primitive(Encode<A> encode, Decode<A> decode) {
        return new Codec<>() {
            // Always returns the bare value and ignores prefix, unlike DataFixerUpper, whose
            // primitive codecs merge the value into the prefix through the ops and give an error
            // when the prefix is not empty.
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(encode.apply(ops, input)); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decode.apply(ops, input).map(a -> Pair.of(a, input)); }
        };
    }

    interface Encode<A> { <T> T apply(DynamicOps<T> ops, A value); }

    interface Decode<A> { <T> DataResult<A> apply(DynamicOps<T> ops, T input); }

    Codec<Boolean> BOOL = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, Boolean v) { return ops.createBoolean(v); }
    }, new Decode<>() {
        public <T> DataResult<Boolean> apply(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    });
    Codec<Integer> INT = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, Integer v) { return ops.createInt(v); }
    }, new Decode<>() {
        public <T> DataResult<Integer> apply(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    });
    Codec<Long> LONG = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, Long v) { return ops.createLong(v); }
    }, new Decode<>() {
        public <T> DataResult<Long> apply(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
    });
    Codec<Float> FLOAT = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, Float v) { return ops.createFloat(v); }
    }, new Decode<>() {
        public <T> DataResult<Float> apply(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); }
    });
    Codec<Double> DOUBLE = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, Double v) { return ops.createDouble(v); }
    }, new Decode<>() {
        public <T> DataResult<Double> apply(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); }
    });
    Codec<String> STRING = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, String v) { return ops.createString(v); }
    }, new Decode<>() {
        public <T> DataResult<String> apply(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    });
    Codec<IntStream> INT_STREAM = primitive(new Encode<>() {
        public <T> T apply(DynamicOps<T> ops, IntStream v) { return ops.createIntList(v); }
    }, new Decode<>() {
        public <T> DataResult<IntStream> apply(DynamicOps<T> ops, T in) { return ops.getIntStream(in); }
    });
}

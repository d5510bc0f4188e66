/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). RecordCodecBuilder: a codec for a record, built from
 * one map codec per field.
 */
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function9;
import com.mojang.datafixers.util.Function16;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record of type {@code O}: a map codec for a value of type {@code F} and the
 * getter that reads that value from a record. {@link #create} and {@link #mapCodec} build a
 * record's codec from a group of fields and its constructor:
 * {@code create(i -> i.group(a.fieldOf("a").forGetter(R::a), ...).apply(i, R::new))}.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /** The field that {@link MapCodec#forGetter} makes. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** A codec for a whole JSON object holding the record's fields. */
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** The record's fields as keys that can share an object with others. */
    public static <O> MapCodec<O> mapCodec(
            Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /**
     * The record codec for {@code fields}. Decoding reads every field in order and hands the
     * values to {@code make}; encoding writes every field, read from the record by its getter.
     * The first field that fails gives the error.
     */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields,
            Function<Object[], O> make) {
        return of(Function.identity(), new MapCodec<>() {
            @Override
            public DataResult<O> decode(DynamicOps<?> ops, JsonObject input) {
                Object[] values = new Object[fields.size()];
                for (int k = 0; k < values.length; k++) {
                    DataResult<?> field = fields.get(k).codec.decode(ops, input);
                    if (field instanceof DataResult.Error<?> error) {
                        return DataResult.error(error::message);
                    }
                    values[k] = ((DataResult.Success<?>) field).value();
                }
                return DataResult.success(make.apply(values));
            }

            @Override
            public DataResult<JsonObject> encode(O value, DynamicOps<?> ops, JsonObject out) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<JsonObject> written = field.encodeField(value, ops, out);
                    if (written instanceof DataResult.Error<?>) {
                        return written;
                    }
                }
                return DataResult.success(out);
            }
        });
    }

    private DataResult<JsonObject> encodeField(O value, DynamicOps<?> ops, JsonObject out) {
        return codec.encode(getter.apply(value), ops, out);
    }

    /** The decoded value of field {@code k}, as the type the constructor takes. */
    @SuppressWarnings("unchecked")
    private static <T> T at(Object[] values, int k) {
        return (T) values[k];
    }

    /** Groups the fields of a record of type {@code O}, in constructor order. */
    public static final class Instance<O> {
        private Instance() {
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2) {
            return (i, f) -> build(List.of(f1, f2),
                    v -> f.apply(at(v, 0), at(v, 1)));
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) {
            return (i, f) -> build(List.of(f1, f2, f3),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2)));
        }

        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5) {
            return (i, f) -> build(List.of(f1, f2, f3, f4, f5),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4)));
        }

        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7) {
            return (i, f) -> build(List.of(f1, f2, f3, f4, f5, f6, f7),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5),
                            at(v, 6)));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9) {
            return (i, f) -> build(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5),
                            at(v, 6), at(v, 7), at(v, 8)));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<O, T1,
                T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10,
                RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14,
                RecordCodecBuilder<O, T15> f15, RecordCodecBuilder<O, T16> f16) {
            return (i, f) -> build(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13,
                    f14, f15, f16),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5),
                            at(v, 6), at(v, 7), at(v, 8), at(v, 9), at(v, 10), at(v, 11), at(v, 12),
                            at(v, 13), at(v, 14), at(v, 15)));
        }
    }

    /* A group of fields, waiting for the record's constructor (one interface per arity). */

    public interface P2<O, T1, T2> {
        RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<T1, T2, O> f);
    }

    public interface P3<O, T1, T2, T3> {
        RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> f);
    }

    public interface P5<O, T1, T2, T3, T4, T5> {
        RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> f);
    }

    public interface P7<O, T1, T2, T3, T4, T5, T6, T7> {
        RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7,
                O> f);
    }

    public interface P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        RecordCodecBuilder<O, O> apply(Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7,
                T8, T9, O> f);
    }

    public interface P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        RecordCodecBuilder<O, O> apply(Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7,
                T8, T9, T10, T11, T12, T13, T14, T15, T16, O> f);
    }
}

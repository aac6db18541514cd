package net.elbenix.luau.internal.vm;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.PaddingLayout;
import java.lang.foreign.SequenceLayout;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.stream.Collectors;

public class lua_h {

    lua_h() {
        // Should not be called directly
    }

    static final  Arena LIBRARY_ARENA = Arena.ofAuto();
    /**
     * Read once when this class initializes. Setting the jextract.trace.downcalls system property
     * after that has no effect on this run.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Every argument must be non-null, because each one is turned into text with toString; a null
     * would throw NullPointerException. Inside a wrapper's try block that exception is rethrown as
     * an AssertionError.
     */
    static void traceDowncall(String name, Object... args) {
         String traceArgs = Arrays.stream(args)
                       .map(Object::toString)
                       .collect(Collectors.joining(", "));
         // The format uses a literal \n rather than %n, so each trace line ends with a single line
         // feed on every platform. Lines go to System.out, so traces from several threads may
         // interleave.
         System.out.printf("%s(%s)\n", name, traceArgs);
    }

    /**
     * Called only from holder-class initializers, so a missing symbol fails when that function is
     * first used, not when this class loads. UnsatisfiedLinkError is an Error, so it escapes the
     * static initializer unchanged; later uses of the same holder class then fail with
     * NoClassDefFoundError.
     */
    static MemorySegment findOrThrow(String symbol) {
        return SYMBOL_LOOKUP.find(symbol)
            .orElseThrow(() -> new UnsatisfiedLinkError("unresolved symbol: " + symbol));
    }

    /**
     * Looks up the interface method matching the descriptor's carrier types. The resulting handle
     * takes the interface instance as its first argument, so that argument must be bound before
     * passing the handle to Linker.upcallStub.
     */
    static MethodHandle upcallHandle(Class<?> fi, String name, FunctionDescriptor fdesc) {
        try {
            // toMethodType maps value layouts to primitive carriers and address layouts to
            // MemorySegment. The interface method must declare exactly those types, or the lookup
            // fails.
            return MethodHandles.lookup().findVirtual(fi, name, fdesc.toMethodType());
        } catch (ReflectiveOperationException ex) {
            // A failed lookup means the interface and the descriptor disagree. That is treated as
            // a programming error, not a recoverable condition.
            throw new AssertionError(ex);
        }
    }

    /**
     * Returns a copy of the layout in which every value layout, at any depth, has the given byte
     * alignment. The alignment must be a power of two, or withByteAlignment throws
     * IllegalArgumentException.
     */
    static MemoryLayout align(MemoryLayout layout, long align) {
        // The switch covers every permitted subtype of the sealed MemoryLayout, so it needs no
        // default branch. A new subtype would stop it from compiling instead of silently falling
        // through.
        return switch (layout) {
            // Padding has no value to realign, so it is kept exactly as given.
            case PaddingLayout p -> p;
            // This is the only branch that changes alignment; the other branches rebuild their
            // containers around realigned leaves.
            case ValueLayout v -> v.withByteAlignment(align);
            case GroupLayout g -> {
                MemoryLayout[] alignedMembers = g.memberLayouts().stream()
                        .map(m -> align(m, align)).toArray(MemoryLayout[]::new);
                // Struct layouts are rebuilt without inserted padding. For example, aligning a
                // struct of JAVA_INT then JAVA_LONG to 1 gives a packed 12-byte struct with the
                // long at offset 4. Aligning the same struct to 8 throws IllegalArgumentException,
                // because the long would sit at offset 4, which is not a multiple of 8.
                yield g instanceof StructLayout ?
                        MemoryLayout.structLayout(alignedMembers) : MemoryLayout.unionLayout(alignedMembers);
            }
            // The element is realigned recursively and the count is kept, so a sequence of 3
            // JAVA_INT aligned to 1 still spans 12 bytes.
            case SequenceLayout s -> MemoryLayout.sequenceLayout(s.elementCount(), align(s.elementLayout(), align));
        };
    }

    /**
     * Resolution tries libraries loaded through System.load or System.loadLibrary by this class's
     * loader first, then the platform's default libraries. The native library must therefore be
     * loaded before the first wrapper call for a given function, because each holder class
     * resolves its symbol on first use.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    /**
     * Carried as a single byte. The Luau wrappers in this class take and return int flags rather
     * than this layout.
     */
    public static final ValueLayout.OfBoolean C_BOOL = ValueLayout.JAVA_BOOLEAN;
    /**
     * Java bytes are signed, so a byte read through this layout reads 0xE9 as -23. Use
     * Byte.toUnsignedInt to get 233.
     */
    public static final ValueLayout.OfByte C_CHAR = ValueLayout.JAVA_BYTE;
    public static final ValueLayout.OfShort C_SHORT = ValueLayout.JAVA_SHORT;
    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    public static final ValueLayout.OfLong C_LONG_LONG = ValueLayout.JAVA_LONG;
    public static final ValueLayout.OfFloat C_FLOAT = ValueLayout.JAVA_FLOAT;
    public static final ValueLayout.OfDouble C_DOUBLE = ValueLayout.JAVA_DOUBLE;
    /**
     * The target layout claims Long.MAX_VALUE bytes, so a pointer returned by a downcall can be
     * read directly, for example with getString(0), without calling reinterpret first. No bounds
     * come from the native side, so reading past the real data goes unchecked.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(java.lang.Long.MAX_VALUE, lua_h.C_CHAR));
    /**
     * This is 64 bits wide. It carries size_t, int64_t and uintptr_t below, so every such value
     * travels as a signed Java long with the same bit pattern.
     */
    public static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;
    /**
     * Exposed only through the accessor below. No wrapper here checks a tag against it, so an
     * out-of-range tag reaches native code unchanged.
     */
    private static final int LUA_UTAG_LIMIT = 128;
    private static final int LUA_LUTAG_LIMIT = 128;
    /**
     * This is the bound for the category argument of lua_setmemcat and lua_totalbytes. Neither
     * wrapper checks it.
     */
    private static final int LUA_MEMORY_CATEGORIES = 256;
    /**
     * These are pseudo-indices. They lie far below any negative offset from the stack top, so a
     * wrapper taking idx treats them as special slots, not as stack positions.
     */
    private static final int LUA_REGISTRYINDEX = -10000;
    private static final int LUA_ENVIRONINDEX = -10001;
    private static final int LUA_GLOBALSINDEX = -10002;
    public static int LUA_UTAG_LIMIT() {
        return LUA_UTAG_LIMIT;
    }
    public static int LUA_LUTAG_LIMIT() {
        return LUA_LUTAG_LIMIT;
    }
    public static int LUA_MEMORY_CATEGORIES() {
        return LUA_MEMORY_CATEGORIES;
    }

    /**
     * Each function has its own nested holder class, so the JVM initializes it only on first
     * access. This means only the functions actually used need to be resolvable in the loaded
     * library.
     */
    private static class lua_close {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER
        );

        /**
         * The lookup happens during holder initialization. The three fields must stay in this
         * order, because HANDLE reads ADDR and ADDR is built from the name.
         */
        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_close");

        /**
         * The descriptor must match the native signature argument for argument. The linker cannot
         * check it against the library, so a mismatch is not reported and only shows up as wrong
         * values or a crash.
         */
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_close(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_close$descriptor() {
        // Exposes the same descriptor used to build the handle, so callers can build their own
        // handles, for example with linker options, from an identical signature.
        return lua_close.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_close(lua_State *L)
     * }
     */
    public static MethodHandle lua_close$handle() {
        // A caller using this handle directly must call invokeExact with exactly
        // (MemorySegment)void. Doing so also skips the tracing and the AssertionError wrapping
        // done by the wrapper below.
        return lua_close.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_close(lua_State *L)
     * }
     */
    public static MemorySegment lua_close$address() {
        // This is the raw function address, for passing to native code that expects a function
        // pointer. Calling it still requires a downcall handle with the matching descriptor.
        return lua_close.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_close(lua_State *L)
     * }
     */
    public static void lua_close(MemorySegment L) {
        // Every wrapper below follows this shape. It reads the cached handle, optionally traces,
        // then calls invokeExact. Any Throwable, including WrongMethodTypeException from a
        // signature mismatch, comes out as AssertionError.
        var mh$ = lua_close.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_close", L);
            }
            // After this call, L and every segment previously returned for this state point to
            // released memory. Java tracks none of them, so reading them later is undefined.
            mh$.invokeExact(L);
        } catch (Throwable ex$) {
           // The original throwable is kept as the cause, so the stack trace still shows whether
           // the failure came from tracing, the call-site type or elsewhere.
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_mainthread {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_mainthread");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * lua_State *lua_mainthread(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_mainthread$descriptor() {
        return lua_mainthread.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * lua_State *lua_mainthread(lua_State *L)
     * }
     */
    public static MethodHandle lua_mainthread$handle() {
        return lua_mainthread.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * lua_State *lua_mainthread(lua_State *L)
     * }
     */
    public static MemorySegment lua_mainthread$address() {
        return lua_mainthread.ADDR;
    }

    /**
     * {@snippet lang=c :
     * lua_State *lua_mainthread(lua_State *L)
     * }
     */
    public static MemorySegment lua_mainthread(MemorySegment L) {
        var mh$ = lua_mainthread.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_mainthread", L);
            }
            // The cast fixes the call-site return type that invokeExact checks. Without it the
            // call site would be typed as returning Object, and the call would throw
            // WrongMethodTypeException.
            return (MemorySegment)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_isthreadreset {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_isthreadreset");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_isthreadreset(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_isthreadreset$descriptor() {
        return lua_isthreadreset.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_isthreadreset(lua_State *L)
     * }
     */
    public static MethodHandle lua_isthreadreset$handle() {
        return lua_isthreadreset.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_isthreadreset(lua_State *L)
     * }
     */
    public static MemorySegment lua_isthreadreset$address() {
        return lua_isthreadreset.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_isthreadreset(lua_State *L)
     * }
     */
    public static int lua_isthreadreset(MemorySegment L) {
        var mh$ = lua_isthreadreset.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_isthreadreset", L);
            }
            // The result is a C int flag; callers should test it for non-zero rather than compare
            // it to 1.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_absindex {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_absindex");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_absindex(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_absindex$descriptor() {
        return lua_absindex.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_absindex(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_absindex$handle() {
        return lua_absindex.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_absindex(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_absindex$address() {
        return lua_absindex.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_absindex(lua_State *L, int idx)
     * }
     */
    public static int lua_absindex(MemorySegment L, int idx) {
        var mh$ = lua_absindex.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_absindex", L, idx);
            }
            // Stack indices follow Lua conventions: positive from the bottom, negative from the
            // top. For example, with 5 values on the stack, idx -2 becomes 4.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_gettop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_gettop");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_gettop(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_gettop$descriptor() {
        return lua_gettop.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_gettop(lua_State *L)
     * }
     */
    public static MethodHandle lua_gettop$handle() {
        return lua_gettop.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_gettop(lua_State *L)
     * }
     */
    public static MemorySegment lua_gettop$address() {
        return lua_gettop.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_gettop(lua_State *L)
     * }
     */
    public static int lua_gettop(MemorySegment L) {
        var mh$ = lua_gettop.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_gettop", L);
            }
            // The result is the count of values on the stack, so 0 means the stack is empty, and
            // the same number is the index of the top value.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_settop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_settop");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_settop(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_settop$descriptor() {
        return lua_settop.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_settop(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_settop$handle() {
        return lua_settop.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_settop(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_settop$address() {
        return lua_settop.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_settop(lua_State *L, int idx)
     * }
     */
    public static void lua_settop(MemorySegment L, int idx) {
        var mh$ = lua_settop.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_settop", L, idx);
            }
            // A negative idx counts from the top. With 5 values on the stack, idx -3 leaves 3
            // values and idx 0 empties the stack.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushvalue {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushvalue");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushvalue(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_pushvalue$descriptor() {
        return lua_pushvalue.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushvalue(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_pushvalue$handle() {
        return lua_pushvalue.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushvalue(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_pushvalue$address() {
        return lua_pushvalue.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushvalue(lua_State *L, int idx)
     * }
     */
    public static void lua_pushvalue(MemorySegment L, int idx) {
        var mh$ = lua_pushvalue.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushvalue", L, idx);
            }
            // The value at idx is copied to the top, so the stack grows by one. The caller must
            // have room for it.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_remove {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_remove");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_remove(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_remove$descriptor() {
        return lua_remove.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_remove(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_remove$handle() {
        return lua_remove.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_remove(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_remove$address() {
        return lua_remove.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_remove(lua_State *L, int idx)
     * }
     */
    public static void lua_remove(MemorySegment L, int idx) {
        var mh$ = lua_remove.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_remove", L, idx);
            }
            // The values above idx shift down by one slot, so indices obtained earlier for those
            // values are one too high after this call.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_insert {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_insert");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_insert(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_insert$descriptor() {
        return lua_insert.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_insert(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_insert$handle() {
        return lua_insert.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_insert(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_insert$address() {
        return lua_insert.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_insert(lua_State *L, int idx)
     * }
     */
    public static void lua_insert(MemorySegment L, int idx) {
        var mh$ = lua_insert.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_insert", L, idx);
            }
            // The top value moves into slot idx and the values from idx upward shift up by one, so
            // the stack size does not change.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_replace {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_replace");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_replace(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_replace$descriptor() {
        return lua_replace.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_replace(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_replace$handle() {
        return lua_replace.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_replace(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_replace$address() {
        return lua_replace.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_replace(lua_State *L, int idx)
     * }
     */
    public static void lua_replace(MemorySegment L, int idx) {
        var mh$ = lua_replace.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_replace", L, idx);
            }
            // The top value is popped and written into slot idx. The stack shrinks by one and no
            // other slot moves.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_checkstack {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_checkstack");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_checkstack(lua_State *L, int sz)
     * }
     */
    public static FunctionDescriptor lua_checkstack$descriptor() {
        return lua_checkstack.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_checkstack(lua_State *L, int sz)
     * }
     */
    public static MethodHandle lua_checkstack$handle() {
        return lua_checkstack.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_checkstack(lua_State *L, int sz)
     * }
     */
    public static MemorySegment lua_checkstack$address() {
        return lua_checkstack.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_checkstack(lua_State *L, int sz)
     * }
     */
    public static int lua_checkstack(MemorySegment L, int sz) {
        var mh$ = lua_checkstack.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_checkstack", L, sz);
            }
            // Returns 0 when the stack cannot grow by sz slots. The caller must check the result
            // before pushing that many values.
            return (int)mh$.invokeExact(L, sz);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawcheckstack {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawcheckstack");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_rawcheckstack(lua_State *L, int sz)
     * }
     */
    public static FunctionDescriptor lua_rawcheckstack$descriptor() {
        return lua_rawcheckstack.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_rawcheckstack(lua_State *L, int sz)
     * }
     */
    public static MethodHandle lua_rawcheckstack$handle() {
        return lua_rawcheckstack.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_rawcheckstack(lua_State *L, int sz)
     * }
     */
    public static MemorySegment lua_rawcheckstack$address() {
        return lua_rawcheckstack.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_rawcheckstack(lua_State *L, int sz)
     * }
     */
    public static void lua_rawcheckstack(MemorySegment L, int sz) {
        var mh$ = lua_rawcheckstack.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawcheckstack", L, sz);
            }
            // Nothing comes back to Java from this call, so a failure to grow is not visible in
            // the return value.
            mh$.invokeExact(L, sz);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_isnumber {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_isnumber");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_isnumber(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_isnumber$descriptor() {
        return lua_isnumber.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_isnumber(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_isnumber$handle() {
        return lua_isnumber.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_isnumber(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_isnumber$address() {
        return lua_isnumber.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_isnumber(lua_State *L, int idx)
     * }
     */
    public static int lua_isnumber(MemorySegment L, int idx) {
        var mh$ = lua_isnumber.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_isnumber", L, idx);
            }
            // The int result is a flag, with non-zero meaning true.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_isstring {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_isstring");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_isstring(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_isstring$descriptor() {
        return lua_isstring.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_isstring(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_isstring$handle() {
        return lua_isstring.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_isstring(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_isstring$address() {
        return lua_isstring.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_isstring(lua_State *L, int idx)
     * }
     */
    public static int lua_isstring(MemorySegment L, int idx) {
        var mh$ = lua_isstring.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_isstring", L, idx);
            }
            // The int result is a flag, with non-zero meaning true.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_iscfunction {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_iscfunction");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_iscfunction(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_iscfunction$descriptor() {
        return lua_iscfunction.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_iscfunction(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_iscfunction$handle() {
        return lua_iscfunction.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_iscfunction(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_iscfunction$address() {
        return lua_iscfunction.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_iscfunction(lua_State *L, int idx)
     * }
     */
    public static int lua_iscfunction(MemorySegment L, int idx) {
        var mh$ = lua_iscfunction.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_iscfunction", L, idx);
            }
            // The int result is a flag, with non-zero meaning true.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_isLfunction {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_isLfunction");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_isLfunction(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_isLfunction$descriptor() {
        return lua_isLfunction.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_isLfunction(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_isLfunction$handle() {
        return lua_isLfunction.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_isLfunction(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_isLfunction$address() {
        return lua_isLfunction.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_isLfunction(lua_State *L, int idx)
     * }
     */
    public static int lua_isLfunction(MemorySegment L, int idx) {
        var mh$ = lua_isLfunction.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_isLfunction", L, idx);
            }
            // The int result is a flag, with non-zero meaning true.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_isuserdata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_isuserdata");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_isuserdata(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_isuserdata$descriptor() {
        return lua_isuserdata.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_isuserdata(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_isuserdata$handle() {
        return lua_isuserdata.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_isuserdata(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_isuserdata$address() {
        return lua_isuserdata.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_isuserdata(lua_State *L, int idx)
     * }
     */
    public static int lua_isuserdata(MemorySegment L, int idx) {
        var mh$ = lua_isuserdata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_isuserdata", L, idx);
            }
            // The int result is a flag, with non-zero meaning true.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_type {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_type");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_type(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_type$descriptor() {
        return lua_type.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_type(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_type$handle() {
        return lua_type.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_type(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_type$address() {
        return lua_type.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_type(lua_State *L, int idx)
     * }
     */
    public static int lua_type(MemorySegment L, int idx) {
        var mh$ = lua_type.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_type", L, idx);
            }
            // The result is a type code from the native library. This class defines no names for
            // the codes.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawequal {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawequal");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_rawequal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static FunctionDescriptor lua_rawequal$descriptor() {
        return lua_rawequal.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_rawequal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static MethodHandle lua_rawequal$handle() {
        return lua_rawequal.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_rawequal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static MemorySegment lua_rawequal$address() {
        return lua_rawequal.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_rawequal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static int lua_rawequal(MemorySegment L, int idx1, int idx2) {
        var mh$ = lua_rawequal.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawequal", L, idx1, idx2);
            }
            // The int result is non-zero when the two slots hold equal values. Both indices follow
            // the same rules as idx elsewhere.
            return (int)mh$.invokeExact(L, idx1, idx2);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tonumberx {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_DOUBLE,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tonumberx");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * double lua_tonumberx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static FunctionDescriptor lua_tonumberx$descriptor() {
        return lua_tonumberx.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * double lua_tonumberx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MethodHandle lua_tonumberx$handle() {
        return lua_tonumberx.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * double lua_tonumberx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MemorySegment lua_tonumberx$address() {
        return lua_tonumberx.ADDR;
    }

    /**
     * {@snippet lang=c :
     * double lua_tonumberx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static double lua_tonumberx(MemorySegment L, int idx, MemorySegment isnum) {
        var mh$ = lua_tonumberx.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tonumberx", L, idx, isnum);
            }
            // isnum must be a native segment with room for one C int. A heap-backed segment is
            // rejected by the linker, and that rejection surfaces here as AssertionError.
            return (double)mh$.invokeExact(L, idx, isnum);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tointegerx {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tointegerx");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_tointegerx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static FunctionDescriptor lua_tointegerx$descriptor() {
        return lua_tointegerx.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_tointegerx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MethodHandle lua_tointegerx$handle() {
        return lua_tointegerx.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_tointegerx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MemorySegment lua_tointegerx$address() {
        return lua_tointegerx.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_tointegerx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static int lua_tointegerx(MemorySegment L, int idx, MemorySegment isnum) {
        var mh$ = lua_tointegerx.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tointegerx", L, idx, isnum);
            }
            // The native result is a 32-bit C int. A value outside the Java int range cannot
            // arrive through this wrapper; use lua_tointeger64 for wider values.
            return (int)mh$.invokeExact(L, idx, isnum);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tounsignedx {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tounsignedx");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_tounsignedx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static FunctionDescriptor lua_tounsignedx$descriptor() {
        return lua_tounsignedx.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_tounsignedx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MethodHandle lua_tounsignedx$handle() {
        return lua_tounsignedx.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_tounsignedx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MemorySegment lua_tounsignedx$address() {
        return lua_tounsignedx.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_tounsignedx(lua_State *L, int idx, int *isnum)
     * }
     */
    public static int lua_tounsignedx(MemorySegment L, int idx, MemorySegment isnum) {
        var mh$ = lua_tounsignedx.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tounsignedx", L, idx, isnum);
            }
            // The result is 32 bits. If the bits are meant as unsigned, Integer.toUnsignedLong(-1)
            // gives 4294967295.
            return (int)mh$.invokeExact(L, idx, isnum);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tovector {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tovector");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * float *lua_tovector(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_tovector$descriptor() {
        return lua_tovector.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * float *lua_tovector(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_tovector$handle() {
        return lua_tovector.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * float *lua_tovector(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tovector$address() {
        return lua_tovector.ADDR;
    }

    /**
     * {@snippet lang=c :
     * float *lua_tovector(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tovector(MemorySegment L, int idx) {
        var mh$ = lua_tovector.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tovector", L, idx);
            }
            // The segment is typed with C_POINTER's byte target layout, so floats must be read
            // with JAVA_FLOAT at offsets 0, 4 and 8. That matches the three components
            // lua_pushvector takes. The address must be checked for 0 before reading.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_toboolean {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_toboolean");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_toboolean(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_toboolean$descriptor() {
        return lua_toboolean.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_toboolean(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_toboolean$handle() {
        return lua_toboolean.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_toboolean(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_toboolean$address() {
        return lua_toboolean.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_toboolean(lua_State *L, int idx)
     * }
     */
    public static int lua_toboolean(MemorySegment L, int idx) {
        var mh$ = lua_toboolean.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_toboolean", L, idx);
            }
            // The int result is non-zero for a true value.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tointeger64 {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_LONG,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tointeger64");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int64_t lua_tointeger64(lua_State *L, int idx, int *isnum)
     * }
     */
    public static FunctionDescriptor lua_tointeger64$descriptor() {
        return lua_tointeger64.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int64_t lua_tointeger64(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MethodHandle lua_tointeger64$handle() {
        return lua_tointeger64.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int64_t lua_tointeger64(lua_State *L, int idx, int *isnum)
     * }
     */
    public static MemorySegment lua_tointeger64$address() {
        return lua_tointeger64.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int64_t lua_tointeger64(lua_State *L, int idx, int *isnum)
     * }
     */
    public static long lua_tointeger64(MemorySegment L, int idx, MemorySegment isinteger) {
        var mh$ = lua_tointeger64.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tointeger64", L, idx, isinteger);
            }
            // The out-parameter needs room for one C int in native memory. The 64-bit result
            // arrives as a Java long, bit for bit.
            return (long)mh$.invokeExact(L, idx, isinteger);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tolstringatom {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tolstringatom");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * char *lua_tolstringatom(lua_State *L, int idx, int *len, int *atom)
     * }
     */
    public static FunctionDescriptor lua_tolstringatom$descriptor() {
        return lua_tolstringatom.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * char *lua_tolstringatom(lua_State *L, int idx, int *len, int *atom)
     * }
     */
    public static MethodHandle lua_tolstringatom$handle() {
        return lua_tolstringatom.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * char *lua_tolstringatom(lua_State *L, int idx, int *len, int *atom)
     * }
     */
    public static MemorySegment lua_tolstringatom$address() {
        return lua_tolstringatom.ADDR;
    }

    /**
     * {@snippet lang=c :
     * char *lua_tolstringatom(lua_State *L, int idx, int *len, int *atom)
     * }
     */
    public static MemorySegment lua_tolstringatom(MemorySegment L, int idx, MemorySegment len, MemorySegment atom) {
        var mh$ = lua_tolstringatom.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tolstringatom", L, idx, len, atom);
            }
            // len and atom must each be native memory with room for one C int. Read the string
            // using the length written to len, not by scanning for a zero byte, so embedded zero
            // bytes are kept. The address must be checked for 0 before reading.
            return (MemorySegment)mh$.invokeExact(L, idx, len, atom);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_namecallatom {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_namecallatom");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * char *lua_namecallatom(lua_State *L, int *atom)
     * }
     */
    public static FunctionDescriptor lua_namecallatom$descriptor() {
        return lua_namecallatom.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * char *lua_namecallatom(lua_State *L, int *atom)
     * }
     */
    public static MethodHandle lua_namecallatom$handle() {
        return lua_namecallatom.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * char *lua_namecallatom(lua_State *L, int *atom)
     * }
     */
    public static MemorySegment lua_namecallatom$address() {
        return lua_namecallatom.ADDR;
    }

    /**
     * {@snippet lang=c :
     * char *lua_namecallatom(lua_State *L, int *atom)
     * }
     */
    public static MemorySegment lua_namecallatom(MemorySegment L, MemorySegment atom) {
        var mh$ = lua_namecallatom.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_namecallatom", L, atom);
            }
            // atom must be native memory with room for one C int. The returned pointer must be
            // checked for address 0 before it is read as a string.
            return (MemorySegment)mh$.invokeExact(L, atom);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tocfunction {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tocfunction");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * lua_CFunction lua_tocfunction(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_tocfunction$descriptor() {
        return lua_tocfunction.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * lua_CFunction lua_tocfunction(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_tocfunction$handle() {
        return lua_tocfunction.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * lua_CFunction lua_tocfunction(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tocfunction$address() {
        return lua_tocfunction.ADDR;
    }

    /**
     * {@snippet lang=c :
     * lua_CFunction lua_tocfunction(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tocfunction(MemorySegment L, int idx) {
        var mh$ = lua_tocfunction.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tocfunction", L, idx);
            }
            // The returned segment holds a C function address. To call it from Java, build a
            // downcall handle for it with the matching descriptor.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tolightuserdata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tolightuserdata");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_tolightuserdata(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_tolightuserdata$descriptor() {
        return lua_tolightuserdata.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_tolightuserdata(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_tolightuserdata$handle() {
        return lua_tolightuserdata.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_tolightuserdata(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tolightuserdata$address() {
        return lua_tolightuserdata.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_tolightuserdata(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tolightuserdata(MemorySegment L, int idx) {
        var mh$ = lua_tolightuserdata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tolightuserdata", L, idx);
            }
            // Only the address comes back. Its size is whatever C_POINTER's target layout claims,
            // not the size of the data it refers to.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tolightuserdatatagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tolightuserdatatagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_tolightuserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static FunctionDescriptor lua_tolightuserdatatagged$descriptor() {
        return lua_tolightuserdatatagged.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_tolightuserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static MethodHandle lua_tolightuserdatatagged$handle() {
        return lua_tolightuserdatatagged.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_tolightuserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static MemorySegment lua_tolightuserdatatagged$address() {
        return lua_tolightuserdatatagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_tolightuserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static MemorySegment lua_tolightuserdatatagged(MemorySegment L, int idx, int tag) {
        var mh$ = lua_tolightuserdatatagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tolightuserdatatagged", L, idx, tag);
            }
            // tag is passed through unchecked. The comparison it controls happens entirely in
            // native code.
            return (MemorySegment)mh$.invokeExact(L, idx, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_touserdata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_touserdata");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_touserdata(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_touserdata$descriptor() {
        return lua_touserdata.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_touserdata(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_touserdata$handle() {
        return lua_touserdata.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_touserdata(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_touserdata$address() {
        return lua_touserdata.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_touserdata(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_touserdata(MemorySegment L, int idx) {
        var mh$ = lua_touserdata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_touserdata", L, idx);
            }
            // The segment's size comes from C_POINTER's target layout, not the userdata's real
            // size. Reinterpret it to the known size before writing so that bounds are enforced.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_touserdatatagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_touserdatatagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_touserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static FunctionDescriptor lua_touserdatatagged$descriptor() {
        return lua_touserdatatagged.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_touserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static MethodHandle lua_touserdatatagged$handle() {
        return lua_touserdatatagged.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_touserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static MemorySegment lua_touserdatatagged$address() {
        return lua_touserdatatagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_touserdatatagged(lua_State *L, int idx, int tag)
     * }
     */
    public static MemorySegment lua_touserdatatagged(MemorySegment L, int idx, int tag) {
        var mh$ = lua_touserdatatagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_touserdatatagged", L, idx, tag);
            }
            // tag is passed through unchecked. Check the returned address for 0 before
            // dereferencing it.
            return (MemorySegment)mh$.invokeExact(L, idx, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_userdatatag {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_userdatatag");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_userdatatag(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_userdatatag$descriptor() {
        return lua_userdatatag.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_userdatatag(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_userdatatag$handle() {
        return lua_userdatatag.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_userdatatag(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_userdatatag$address() {
        return lua_userdatatag.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_userdatatag(lua_State *L, int idx)
     * }
     */
    public static int lua_userdatatag(MemorySegment L, int idx) {
        var mh$ = lua_userdatatag.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_userdatatag", L, idx);
            }
            // The tag arrives as a plain C int. The Java side does not check it against
            // LUA_UTAG_LIMIT.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_lightuserdatatag {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_lightuserdatatag");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_lightuserdatatag(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_lightuserdatatag$descriptor() {
        return lua_lightuserdatatag.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_lightuserdatatag(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_lightuserdatatag$handle() {
        return lua_lightuserdatatag.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_lightuserdatatag(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_lightuserdatatag$address() {
        return lua_lightuserdatatag.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_lightuserdatatag(lua_State *L, int idx)
     * }
     */
    public static int lua_lightuserdatatag(MemorySegment L, int idx) {
        var mh$ = lua_lightuserdatatag.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_lightuserdatatag", L, idx);
            }
            // The tag arrives as a plain C int. The Java side does not check it against
            // LUA_LUTAG_LIMIT.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tothread {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tothread");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * lua_State *lua_tothread(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_tothread$descriptor() {
        return lua_tothread.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * lua_State *lua_tothread(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_tothread$handle() {
        return lua_tothread.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * lua_State *lua_tothread(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tothread$address() {
        return lua_tothread.ADDR;
    }

    /**
     * {@snippet lang=c :
     * lua_State *lua_tothread(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_tothread(MemorySegment L, int idx) {
        var mh$ = lua_tothread.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tothread", L, idx);
            }
            // The returned address can be passed as L to the other wrappers. Java does not tie its
            // lifetime to this state.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_tobuffer {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_tobuffer");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_tobuffer(lua_State *L, int idx, int *len)
     * }
     */
    public static FunctionDescriptor lua_tobuffer$descriptor() {
        return lua_tobuffer.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_tobuffer(lua_State *L, int idx, int *len)
     * }
     */
    public static MethodHandle lua_tobuffer$handle() {
        return lua_tobuffer.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_tobuffer(lua_State *L, int idx, int *len)
     * }
     */
    public static MemorySegment lua_tobuffer$address() {
        return lua_tobuffer.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_tobuffer(lua_State *L, int idx, int *len)
     * }
     */
    public static MemorySegment lua_tobuffer(MemorySegment L, int idx, MemorySegment len) {
        var mh$ = lua_tobuffer.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_tobuffer", L, idx, len);
            }
            // len must be native memory with room for one C int. Reinterpret the result to that
            // length before reading, so bounds are enforced.
            return (MemorySegment)mh$.invokeExact(L, idx, len);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_topointer {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_topointer");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_topointer(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_topointer$descriptor() {
        return lua_topointer.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_topointer(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_topointer$handle() {
        return lua_topointer.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_topointer(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_topointer$address() {
        return lua_topointer.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_topointer(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_topointer(MemorySegment L, int idx) {
        var mh$ = lua_topointer.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_topointer", L, idx);
            }
            // The address serves as an identity only. The segment's size says nothing about what
            // lies there.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushnil {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushnil");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushnil(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_pushnil$descriptor() {
        return lua_pushnil.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushnil(lua_State *L)
     * }
     */
    public static MethodHandle lua_pushnil$handle() {
        return lua_pushnil.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushnil(lua_State *L)
     * }
     */
    public static MemorySegment lua_pushnil$address() {
        return lua_pushnil.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushnil(lua_State *L)
     * }
     */
    public static void lua_pushnil(MemorySegment L) {
        var mh$ = lua_pushnil.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushnil", L);
            }
            // This pushes one slot, like every push wrapper below. Repeated pushes need room
            // confirmed first through lua_checkstack.
            mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushnumber {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_DOUBLE
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushnumber");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushnumber(lua_State *L, double n)
     * }
     */
    public static FunctionDescriptor lua_pushnumber$descriptor() {
        return lua_pushnumber.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushnumber(lua_State *L, double n)
     * }
     */
    public static MethodHandle lua_pushnumber$handle() {
        return lua_pushnumber.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushnumber(lua_State *L, double n)
     * }
     */
    public static MemorySegment lua_pushnumber$address() {
        return lua_pushnumber.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushnumber(lua_State *L, double n)
     * }
     */
    public static void lua_pushnumber(MemorySegment L, double n) {
        var mh$ = lua_pushnumber.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushnumber", L, n);
            }
            // A long converted to double loses precision above 2^53. For example, 9007199254740993
            // arrives as 9007199254740992.0.
            mh$.invokeExact(L, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushinteger {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushinteger");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushinteger(lua_State *L, int n)
     * }
     */
    public static FunctionDescriptor lua_pushinteger$descriptor() {
        return lua_pushinteger.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushinteger(lua_State *L, int n)
     * }
     */
    public static MethodHandle lua_pushinteger$handle() {
        return lua_pushinteger.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushinteger(lua_State *L, int n)
     * }
     */
    public static MemorySegment lua_pushinteger$address() {
        return lua_pushinteger.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushinteger(lua_State *L, int n)
     * }
     */
    public static void lua_pushinteger(MemorySegment L, int n) {
        var mh$ = lua_pushinteger.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushinteger", L, n);
            }
            // The value must fit a Java int. For -2^31 to 2^31-1 this call is enough; wider values
            // go through lua_pushinteger64.
            mh$.invokeExact(L, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushinteger64 {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_LONG
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushinteger64");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushinteger64(lua_State *L, int64_t n)
     * }
     */
    public static FunctionDescriptor lua_pushinteger64$descriptor() {
        return lua_pushinteger64.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushinteger64(lua_State *L, int64_t n)
     * }
     */
    public static MethodHandle lua_pushinteger64$handle() {
        return lua_pushinteger64.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushinteger64(lua_State *L, int64_t n)
     * }
     */
    public static MemorySegment lua_pushinteger64$address() {
        return lua_pushinteger64.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushinteger64(lua_State *L, int64_t n)
     * }
     */
    public static void lua_pushinteger64(MemorySegment L, long n) {
        var mh$ = lua_pushinteger64.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushinteger64", L, n);
            }
            // The full 64-bit value is passed unchanged as a C int64_t.
            mh$.invokeExact(L, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushunsigned {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushunsigned");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushunsigned(lua_State *L, int n)
     * }
     */
    public static FunctionDescriptor lua_pushunsigned$descriptor() {
        return lua_pushunsigned.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushunsigned(lua_State *L, int n)
     * }
     */
    public static MethodHandle lua_pushunsigned$handle() {
        return lua_pushunsigned.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushunsigned(lua_State *L, int n)
     * }
     */
    public static MemorySegment lua_pushunsigned$address() {
        return lua_pushunsigned.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushunsigned(lua_State *L, int n)
     * }
     */
    public static void lua_pushunsigned(MemorySegment L, int n) {
        var mh$ = lua_pushunsigned.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushunsigned", L, n);
            }
            // The parameter is a 32-bit int. An unsigned value above 2147483647 must be passed as
            // its two's-complement bit pattern, so 3000000000L is passed as (int) 3000000000L,
            // which is -1294967296.
            mh$.invokeExact(L, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushvector {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_FLOAT,
            lua_h.C_FLOAT,
            lua_h.C_FLOAT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushvector");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushvector(lua_State *L, float x, float y, float z)
     * }
     */
    public static FunctionDescriptor lua_pushvector$descriptor() {
        return lua_pushvector.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushvector(lua_State *L, float x, float y, float z)
     * }
     */
    public static MethodHandle lua_pushvector$handle() {
        return lua_pushvector.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushvector(lua_State *L, float x, float y, float z)
     * }
     */
    public static MemorySegment lua_pushvector$address() {
        return lua_pushvector.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushvector(lua_State *L, float x, float y, float z)
     * }
     */
    public static void lua_pushvector(MemorySegment L, float x, float y, float z) {
        var mh$ = lua_pushvector.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushvector", L, x, y, z);
            }
            // Exactly three floats are passed, in x, y, z order. The Java float values are passed
            // without conversion.
            mh$.invokeExact(L, x, y, z);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushboolean {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushboolean");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushboolean(lua_State *L, int b)
     * }
     */
    public static FunctionDescriptor lua_pushboolean$descriptor() {
        return lua_pushboolean.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushboolean(lua_State *L, int b)
     * }
     */
    public static MethodHandle lua_pushboolean$handle() {
        return lua_pushboolean.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushboolean(lua_State *L, int b)
     * }
     */
    public static MemorySegment lua_pushboolean$address() {
        return lua_pushboolean.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushboolean(lua_State *L, int b)
     * }
     */
    public static void lua_pushboolean(MemorySegment L, int b) {
        var mh$ = lua_pushboolean.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushboolean", L, b);
            }
            // b is a C int. Callers converting from boolean pass 1 or 0; any non-zero int is taken
            // as true.
            mh$.invokeExact(L, b);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushthread {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushthread");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_pushthread(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_pushthread$descriptor() {
        return lua_pushthread.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_pushthread(lua_State *L)
     * }
     */
    public static MethodHandle lua_pushthread$handle() {
        return lua_pushthread.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_pushthread(lua_State *L)
     * }
     */
    public static MemorySegment lua_pushthread$address() {
        return lua_pushthread.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_pushthread(lua_State *L)
     * }
     */
    public static int lua_pushthread(MemorySegment L) {
        var mh$ = lua_pushthread.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushthread", L);
            }
            // The int result is a flag from native code, passed through unchanged.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pushlightuserdatatagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pushlightuserdatatagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_pushlightuserdatatagged(lua_State *L, void *p, int tag)
     * }
     */
    public static FunctionDescriptor lua_pushlightuserdatatagged$descriptor() {
        return lua_pushlightuserdatatagged.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_pushlightuserdatatagged(lua_State *L, void *p, int tag)
     * }
     */
    public static MethodHandle lua_pushlightuserdatatagged$handle() {
        return lua_pushlightuserdatatagged.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_pushlightuserdatatagged(lua_State *L, void *p, int tag)
     * }
     */
    public static MemorySegment lua_pushlightuserdatatagged$address() {
        return lua_pushlightuserdatatagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_pushlightuserdatatagged(lua_State *L, void *p, int tag)
     * }
     */
    public static void lua_pushlightuserdatatagged(MemorySegment L, MemorySegment p, int tag) {
        var mh$ = lua_pushlightuserdatatagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pushlightuserdatatagged", L, p, tag);
            }
            // Only p's address is stored. The memory behind it must outlive every use on the Lua
            // side, because no Java arena is kept alive by this call.
            mh$.invokeExact(L, p, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawgetfield {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawgetfield");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_rawgetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static FunctionDescriptor lua_rawgetfield$descriptor() {
        return lua_rawgetfield.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_rawgetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MethodHandle lua_rawgetfield$handle() {
        return lua_rawgetfield.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_rawgetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MemorySegment lua_rawgetfield$address() {
        return lua_rawgetfield.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_rawgetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static int lua_rawgetfield(MemorySegment L, int idx, MemorySegment k) {
        var mh$ = lua_rawgetfield.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawgetfield", L, idx, k);
            }
            // k must be a zero-terminated native string, for example from
            // Arena.allocateFrom(String). A Java String cannot be passed here.
            return (int)mh$.invokeExact(L, idx, k);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawget {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawget");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_rawget(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_rawget$descriptor() {
        return lua_rawget.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_rawget(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_rawget$handle() {
        return lua_rawget.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_rawget(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_rawget$address() {
        return lua_rawget.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_rawget(lua_State *L, int idx)
     * }
     */
    public static int lua_rawget(MemorySegment L, int idx) {
        var mh$ = lua_rawget.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawget", L, idx);
            }
            // The key is taken from the stack top. The int result is passed back unchanged.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawgeti {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawgeti");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_rawgeti(lua_State *L, int idx, int n)
     * }
     */
    public static FunctionDescriptor lua_rawgeti$descriptor() {
        return lua_rawgeti.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_rawgeti(lua_State *L, int idx, int n)
     * }
     */
    public static MethodHandle lua_rawgeti$handle() {
        return lua_rawgeti.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_rawgeti(lua_State *L, int idx, int n)
     * }
     */
    public static MemorySegment lua_rawgeti$address() {
        return lua_rawgeti.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_rawgeti(lua_State *L, int idx, int n)
     * }
     */
    public static int lua_rawgeti(MemorySegment L, int idx, int n) {
        var mh$ = lua_rawgeti.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawgeti", L, idx, n);
            }
            // n is a 32-bit int key. The int result is passed back unchanged.
            return (int)mh$.invokeExact(L, idx, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawgetptagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawgetptagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_rawgetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static FunctionDescriptor lua_rawgetptagged$descriptor() {
        return lua_rawgetptagged.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_rawgetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static MethodHandle lua_rawgetptagged$handle() {
        return lua_rawgetptagged.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_rawgetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static MemorySegment lua_rawgetptagged$address() {
        return lua_rawgetptagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_rawgetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static int lua_rawgetptagged(MemorySegment L, int idx, MemorySegment p, int tag) {
        var mh$ = lua_rawgetptagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawgetptagged", L, idx, p, tag);
            }
            // p is compared as an address only. A different segment with the same address matches
            // it.
            return (int)mh$.invokeExact(L, idx, p, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setreadonly {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setreadonly");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setreadonly(lua_State *L, int idx, int enabled)
     * }
     */
    public static FunctionDescriptor lua_setreadonly$descriptor() {
        return lua_setreadonly.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setreadonly(lua_State *L, int idx, int enabled)
     * }
     */
    public static MethodHandle lua_setreadonly$handle() {
        return lua_setreadonly.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setreadonly(lua_State *L, int idx, int enabled)
     * }
     */
    public static MemorySegment lua_setreadonly$address() {
        return lua_setreadonly.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setreadonly(lua_State *L, int idx, int enabled)
     * }
     */
    public static void lua_setreadonly(MemorySegment L, int idx, int enabled) {
        var mh$ = lua_setreadonly.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setreadonly", L, idx, enabled);
            }
            // enabled is a C int flag, where non-zero turns read-only on.
            mh$.invokeExact(L, idx, enabled);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getreadonly {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getreadonly");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_getreadonly(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_getreadonly$descriptor() {
        return lua_getreadonly.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_getreadonly(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_getreadonly$handle() {
        return lua_getreadonly.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_getreadonly(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_getreadonly$address() {
        return lua_getreadonly.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_getreadonly(lua_State *L, int idx)
     * }
     */
    public static int lua_getreadonly(MemorySegment L, int idx) {
        var mh$ = lua_getreadonly.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getreadonly", L, idx);
            }
            // The int result is a flag, with non-zero meaning read-only.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getmetatable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getmetatable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_getmetatable(lua_State *L, int objindex)
     * }
     */
    public static FunctionDescriptor lua_getmetatable$descriptor() {
        return lua_getmetatable.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_getmetatable(lua_State *L, int objindex)
     * }
     */
    public static MethodHandle lua_getmetatable$handle() {
        return lua_getmetatable.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_getmetatable(lua_State *L, int objindex)
     * }
     */
    public static MemorySegment lua_getmetatable$address() {
        return lua_getmetatable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_getmetatable(lua_State *L, int objindex)
     * }
     */
    public static int lua_getmetatable(MemorySegment L, int objindex) {
        var mh$ = lua_getmetatable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getmetatable", L, objindex);
            }
            // The int result is 0 when nothing is pushed, so the stack grows only on a non-zero
            // result.
            return (int)mh$.invokeExact(L, objindex);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luau_load {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_LONG,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("luau_load");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int luau_load(lua_State *L, const char *chunkname, const char *data, size_t size, int env)
     * }
     */
    public static FunctionDescriptor luau_load$descriptor() {
        return luau_load.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int luau_load(lua_State *L, const char *chunkname, const char *data, size_t size, int env)
     * }
     */
    public static MethodHandle luau_load$handle() {
        return luau_load.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int luau_load(lua_State *L, const char *chunkname, const char *data, size_t size, int env)
     * }
     */
    public static MemorySegment luau_load$address() {
        return luau_load.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luau_load(lua_State *L, const char *chunkname, const char *data, size_t size, int env)
     * }
     */
    public static int luau_load(MemorySegment L, MemorySegment chunkname, MemorySegment data, long size, int env) {
        var mh$ = luau_load.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luau_load", L, chunkname, data, size, env);
            }
            // data need not end in a zero byte because size gives its length, for example
            // data.byteSize() for an exact-size segment. chunkname must be a zero-terminated
            // native string.
            return (int)mh$.invokeExact(L, chunkname, data, size, env);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_call {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_call");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_call(lua_State *L, int nargs, int nresults)
     * }
     */
    public static FunctionDescriptor lua_call$descriptor() {
        return lua_call.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_call(lua_State *L, int nargs, int nresults)
     * }
     */
    public static MethodHandle lua_call$handle() {
        return lua_call.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_call(lua_State *L, int nargs, int nresults)
     * }
     */
    public static MemorySegment lua_call$address() {
        return lua_call.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_call(lua_State *L, int nargs, int nresults)
     * }
     */
    public static void lua_call(MemorySegment L, int nargs, int nresults) {
        var mh$ = lua_call.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_call", L, nargs, nresults);
            }
            // The catch below only sees Java throwables. An error raised by the native side during
            // this call does not arrive here as an AssertionError.
            mh$.invokeExact(L, nargs, nresults);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_pcall {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_pcall");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_pcall(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static FunctionDescriptor lua_pcall$descriptor() {
        return lua_pcall.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_pcall(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static MethodHandle lua_pcall$handle() {
        return lua_pcall.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_pcall(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static MemorySegment lua_pcall$address() {
        return lua_pcall.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_pcall(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static int lua_pcall(MemorySegment L, int nargs, int nresults, int errfunc) {
        var mh$ = lua_pcall.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_pcall", L, nargs, nresults, errfunc);
            }
            // The int result is a status code from native code, and errors are reported through it
            // rather than thrown to Java.
            return (int)mh$.invokeExact(L, nargs, nresults, errfunc);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_resume {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_resume");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_resume(lua_State *L, lua_State *from, int narg)
     * }
     */
    public static FunctionDescriptor lua_resume$descriptor() {
        return lua_resume.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_resume(lua_State *L, lua_State *from, int narg)
     * }
     */
    public static MethodHandle lua_resume$handle() {
        return lua_resume.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_resume(lua_State *L, lua_State *from, int narg)
     * }
     */
    public static MemorySegment lua_resume$address() {
        return lua_resume.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_resume(lua_State *L, lua_State *from, int narg)
     * }
     */
    public static int lua_resume(MemorySegment L, MemorySegment from, int narg) {
        var mh$ = lua_resume.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_resume", L, from, narg);
            }
            // from is a second state address, passed unchanged.
            return (int)mh$.invokeExact(L, from, narg);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_resumeerror {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_resumeerror");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_resumeerror(lua_State *L, lua_State *from)
     * }
     */
    public static FunctionDescriptor lua_resumeerror$descriptor() {
        return lua_resumeerror.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_resumeerror(lua_State *L, lua_State *from)
     * }
     */
    public static MethodHandle lua_resumeerror$handle() {
        return lua_resumeerror.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_resumeerror(lua_State *L, lua_State *from)
     * }
     */
    public static MemorySegment lua_resumeerror$address() {
        return lua_resumeerror.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_resumeerror(lua_State *L, lua_State *from)
     * }
     */
    public static int lua_resumeerror(MemorySegment L, MemorySegment from) {
        var mh$ = lua_resumeerror.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_resumeerror", L, from);
            }
            // The int result is the status code from native code.
            return (int)mh$.invokeExact(L, from);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_status {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_status");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_status(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_status$descriptor() {
        return lua_status.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_status(lua_State *L)
     * }
     */
    public static MethodHandle lua_status$handle() {
        return lua_status.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_status(lua_State *L)
     * }
     */
    public static MemorySegment lua_status$address() {
        return lua_status.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_status(lua_State *L)
     * }
     */
    public static int lua_status(MemorySegment L) {
        var mh$ = lua_status.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_status", L);
            }
            // The int result is the status code from native code.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_isyieldable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_isyieldable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_isyieldable(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_isyieldable$descriptor() {
        return lua_isyieldable.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_isyieldable(lua_State *L)
     * }
     */
    public static MethodHandle lua_isyieldable$handle() {
        return lua_isyieldable.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_isyieldable(lua_State *L)
     * }
     */
    public static MemorySegment lua_isyieldable$address() {
        return lua_isyieldable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_isyieldable(lua_State *L)
     * }
     */
    public static int lua_isyieldable(MemorySegment L) {
        var mh$ = lua_isyieldable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_isyieldable", L);
            }
            // The int result is a flag, with non-zero meaning the state can yield.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getthreaddata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getthreaddata");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void *lua_getthreaddata(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_getthreaddata$descriptor() {
        return lua_getthreaddata.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void *lua_getthreaddata(lua_State *L)
     * }
     */
    public static MethodHandle lua_getthreaddata$handle() {
        return lua_getthreaddata.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void *lua_getthreaddata(lua_State *L)
     * }
     */
    public static MemorySegment lua_getthreaddata$address() {
        return lua_getthreaddata.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *lua_getthreaddata(lua_State *L)
     * }
     */
    public static MemorySegment lua_getthreaddata(MemorySegment L) {
        var mh$ = lua_getthreaddata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getthreaddata", L);
            }
            // Returns exactly the address last stored with lua_setthreaddata. The segment's size
            // comes from C_POINTER's target layout, not from the stored object.
            return (MemorySegment)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setthreaddata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setthreaddata");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setthreaddata(lua_State *L, void *data)
     * }
     */
    public static FunctionDescriptor lua_setthreaddata$descriptor() {
        return lua_setthreaddata.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setthreaddata(lua_State *L, void *data)
     * }
     */
    public static MethodHandle lua_setthreaddata$handle() {
        return lua_setthreaddata.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setthreaddata(lua_State *L, void *data)
     * }
     */
    public static MemorySegment lua_setthreaddata$address() {
        return lua_setthreaddata.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setthreaddata(lua_State *L, void *data)
     * }
     */
    public static void lua_setthreaddata(MemorySegment L, MemorySegment data) {
        var mh$ = lua_setthreaddata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setthreaddata", L, data);
            }
            // Only the address is stored. The memory behind data must stay alive while the state
            // can still return it, because no Java arena is retained.
            mh$.invokeExact(L, data);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_costatus {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_costatus");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_costatus(lua_State *L, lua_State *co)
     * }
     */
    public static FunctionDescriptor lua_costatus$descriptor() {
        return lua_costatus.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_costatus(lua_State *L, lua_State *co)
     * }
     */
    public static MethodHandle lua_costatus$handle() {
        return lua_costatus.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_costatus(lua_State *L, lua_State *co)
     * }
     */
    public static MemorySegment lua_costatus$address() {
        return lua_costatus.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_costatus(lua_State *L, lua_State *co)
     * }
     */
    public static int lua_costatus(MemorySegment L, MemorySegment co) {
        var mh$ = lua_costatus.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_costatus", L, co);
            }
            // co is a second state address, passed unchanged. The int result is a status code.
            return (int)mh$.invokeExact(L, co);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_gc {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_gc");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_gc(lua_State *L, int what, int data)
     * }
     */
    public static FunctionDescriptor lua_gc$descriptor() {
        return lua_gc.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_gc(lua_State *L, int what, int data)
     * }
     */
    public static MethodHandle lua_gc$handle() {
        return lua_gc.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_gc(lua_State *L, int what, int data)
     * }
     */
    public static MemorySegment lua_gc$address() {
        return lua_gc.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_gc(lua_State *L, int what, int data)
     * }
     */
    public static int lua_gc(MemorySegment L, int what, int data) {
        var mh$ = lua_gc.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_gc", L, what, data);
            }
            // what and data are passed as plain ints, and their meaning is defined by native code.
            return (int)mh$.invokeExact(L, what, data);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setmemcat {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setmemcat");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setmemcat(lua_State *L, int category)
     * }
     */
    public static FunctionDescriptor lua_setmemcat$descriptor() {
        return lua_setmemcat.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setmemcat(lua_State *L, int category)
     * }
     */
    public static MethodHandle lua_setmemcat$handle() {
        return lua_setmemcat.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setmemcat(lua_State *L, int category)
     * }
     */
    public static MemorySegment lua_setmemcat$address() {
        return lua_setmemcat.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setmemcat(lua_State *L, int category)
     * }
     */
    public static void lua_setmemcat(MemorySegment L, int category) {
        var mh$ = lua_setmemcat.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setmemcat", L, category);
            }
            // category is not checked here. Values at or above LUA_MEMORY_CATEGORIES reach native
            // code unchanged.
            mh$.invokeExact(L, category);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_totalbytes {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_LONG,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_totalbytes");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * size_t lua_totalbytes(lua_State *L, int category)
     * }
     */
    public static FunctionDescriptor lua_totalbytes$descriptor() {
        return lua_totalbytes.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * size_t lua_totalbytes(lua_State *L, int category)
     * }
     */
    public static MethodHandle lua_totalbytes$handle() {
        return lua_totalbytes.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * size_t lua_totalbytes(lua_State *L, int category)
     * }
     */
    public static MemorySegment lua_totalbytes$address() {
        return lua_totalbytes.ADDR;
    }

    /**
     * {@snippet lang=c :
     * size_t lua_totalbytes(lua_State *L, int category)
     * }
     */
    public static long lua_totalbytes(MemorySegment L, int category) {
        var mh$ = lua_totalbytes.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_totalbytes", L, category);
            }
            // The size_t result arrives as a signed long with the same 64 bits.
            return (long)mh$.invokeExact(L, category);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_rawiter {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_rawiter");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_rawiter(lua_State *L, int idx, int iter)
     * }
     */
    public static FunctionDescriptor lua_rawiter$descriptor() {
        return lua_rawiter.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_rawiter(lua_State *L, int idx, int iter)
     * }
     */
    public static MethodHandle lua_rawiter$handle() {
        return lua_rawiter.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_rawiter(lua_State *L, int idx, int iter)
     * }
     */
    public static MemorySegment lua_rawiter$address() {
        return lua_rawiter.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_rawiter(lua_State *L, int idx, int iter)
     * }
     */
    public static int lua_rawiter(MemorySegment L, int idx, int iter) {
        var mh$ = lua_rawiter.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_rawiter", L, idx, iter);
            }
            // The iteration value passed in should be the one returned by the previous call for
            // the same table.
            return (int)mh$.invokeExact(L, idx, iter);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setpointerencodekey {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_LONG,
            lua_h.C_LONG,
            lua_h.C_LONG,
            lua_h.C_LONG
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setpointerencodekey");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setpointerencodekey(lua_State *L, uintptr_t a, uintptr_t b, uintptr_t c, uintptr_t d)
     * }
     */
    public static FunctionDescriptor lua_setpointerencodekey$descriptor() {
        return lua_setpointerencodekey.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setpointerencodekey(lua_State *L, uintptr_t a, uintptr_t b, uintptr_t c, uintptr_t d)
     * }
     */
    public static MethodHandle lua_setpointerencodekey$handle() {
        return lua_setpointerencodekey.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setpointerencodekey(lua_State *L, uintptr_t a, uintptr_t b, uintptr_t c, uintptr_t d)
     * }
     */
    public static MemorySegment lua_setpointerencodekey$address() {
        return lua_setpointerencodekey.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setpointerencodekey(lua_State *L, uintptr_t a, uintptr_t b, uintptr_t c, uintptr_t d)
     * }
     */
    public static void lua_setpointerencodekey(MemorySegment L, long a, long b, long c, long d) {
        var mh$ = lua_setpointerencodekey.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setpointerencodekey", L, a, b, c, d);
            }
            // The four uintptr_t values travel as Java longs. Values at or above 2^63 must be
            // passed as their negative bit pattern, for example -1L for all bits set.
            mh$.invokeExact(L, a, b, c, d);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setuserdatatag {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setuserdatatag");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setuserdatatag(lua_State *L, int idx, int tag)
     * }
     */
    public static FunctionDescriptor lua_setuserdatatag$descriptor() {
        return lua_setuserdatatag.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setuserdatatag(lua_State *L, int idx, int tag)
     * }
     */
    public static MethodHandle lua_setuserdatatag$handle() {
        return lua_setuserdatatag.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setuserdatatag(lua_State *L, int idx, int tag)
     * }
     */
    public static MemorySegment lua_setuserdatatag$address() {
        return lua_setuserdatatag.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setuserdatatag(lua_State *L, int idx, int tag)
     * }
     */
    public static void lua_setuserdatatag(MemorySegment L, int idx, int tag) {
        var mh$ = lua_setuserdatatag.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setuserdatatag", L, idx, tag);
            }
            // tag is not checked against LUA_UTAG_LIMIT here.
            mh$.invokeExact(L, idx, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setuserdatadtor {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setuserdatadtor");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setuserdatadtor(lua_State *L, int tag, void (*)
     * }
     */
    public static FunctionDescriptor lua_setuserdatadtor$descriptor() {
        return lua_setuserdatadtor.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setuserdatadtor(lua_State *L, int tag, void (*)
     * }
     */
    public static MethodHandle lua_setuserdatadtor$handle() {
        return lua_setuserdatadtor.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setuserdatadtor(lua_State *L, int tag, void (*)
     * }
     */
    public static MemorySegment lua_setuserdatadtor$address() {
        return lua_setuserdatadtor.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setuserdatadtor(lua_State *L, int tag, void (*)
     * }
     */
    public static void lua_setuserdatadtor(MemorySegment L, int tag, MemorySegment dtor) {
        var mh$ = lua_setuserdatadtor.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setuserdatadtor", L, tag, dtor);
            }
            // dtor must be a native function address, typically from Linker.upcallStub. The arena
            // that owns the stub must outlive every point where native code might call it, or the
            // call jumps into freed memory.
            mh$.invokeExact(L, tag, dtor);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_weakref {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_weakref");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_weakref(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_weakref$descriptor() {
        return lua_weakref.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_weakref(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_weakref$handle() {
        return lua_weakref.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_weakref(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_weakref$address() {
        return lua_weakref.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_weakref(lua_State *L, int idx)
     * }
     */
    public static int lua_weakref(MemorySegment L, int idx) {
        var mh$ = lua_weakref.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_weakref", L, idx);
            }
            // The int result is a reference number. Pass it unchanged to lua_getweakref and
            // lua_weakunref.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_weakunref {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_weakunref");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_weakunref(lua_State *L, int ref)
     * }
     */
    public static FunctionDescriptor lua_weakunref$descriptor() {
        return lua_weakunref.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_weakunref(lua_State *L, int ref)
     * }
     */
    public static MethodHandle lua_weakunref$handle() {
        return lua_weakunref.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_weakunref(lua_State *L, int ref)
     * }
     */
    public static MemorySegment lua_weakunref$address() {
        return lua_weakunref.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_weakunref(lua_State *L, int ref)
     * }
     */
    public static int lua_weakunref(MemorySegment L, int ref) {
        var mh$ = lua_weakunref.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_weakunref", L, ref);
            }
            // The ref must be a value returned by lua_weakref for this state.
            return (int)mh$.invokeExact(L, ref);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getweakref {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getweakref");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_getweakref(lua_State *L, int ref)
     * }
     */
    public static FunctionDescriptor lua_getweakref$descriptor() {
        return lua_getweakref.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_getweakref(lua_State *L, int ref)
     * }
     */
    public static MethodHandle lua_getweakref$handle() {
        return lua_getweakref.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_getweakref(lua_State *L, int ref)
     * }
     */
    public static MemorySegment lua_getweakref$address() {
        return lua_getweakref.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_getweakref(lua_State *L, int ref)
     * }
     */
    public static int lua_getweakref(MemorySegment L, int ref) {
        var mh$ = lua_getweakref.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getweakref", L, ref);
            }
            // The ref must be a value returned by lua_weakref for this state.
            return (int)mh$.invokeExact(L, ref);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setuserdatametatable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setuserdatametatable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_setuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static FunctionDescriptor lua_setuserdatametatable$descriptor() {
        return lua_setuserdatametatable.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_setuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static MethodHandle lua_setuserdatametatable$handle() {
        return lua_setuserdatametatable.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_setuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static MemorySegment lua_setuserdatametatable$address() {
        return lua_setuserdatametatable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_setuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static void lua_setuserdatametatable(MemorySegment L, int tag) {
        var mh$ = lua_setuserdatametatable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setuserdatametatable", L, tag);
            }
            // tag is not checked against LUA_UTAG_LIMIT here.
            mh$.invokeExact(L, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getuserdatametatable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getuserdatametatable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_getuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static FunctionDescriptor lua_getuserdatametatable$descriptor() {
        return lua_getuserdatametatable.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_getuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static MethodHandle lua_getuserdatametatable$handle() {
        return lua_getuserdatametatable.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_getuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static MemorySegment lua_getuserdatametatable$address() {
        return lua_getuserdatametatable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_getuserdatametatable(lua_State *L, int tag)
     * }
     */
    public static void lua_getuserdatametatable(MemorySegment L, int tag) {
        var mh$ = lua_getuserdatametatable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getuserdatametatable", L, tag);
            }
            // Nothing is returned to Java. Any result is left on the Lua stack.
            mh$.invokeExact(L, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getuserdataname {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getuserdataname");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_getuserdataname(lua_State *L, int tag)
     * }
     */
    public static FunctionDescriptor lua_getuserdataname$descriptor() {
        return lua_getuserdataname.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_getuserdataname(lua_State *L, int tag)
     * }
     */
    public static MethodHandle lua_getuserdataname$handle() {
        return lua_getuserdataname.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_getuserdataname(lua_State *L, int tag)
     * }
     */
    public static MemorySegment lua_getuserdataname$address() {
        return lua_getuserdataname.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_getuserdataname(lua_State *L, int tag)
     * }
     */
    public static MemorySegment lua_getuserdataname(MemorySegment L, int tag) {
        var mh$ = lua_getuserdataname.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getuserdataname", L, tag);
            }
            // The address must be checked for 0 before reading it with getString(0).
            return (MemorySegment)mh$.invokeExact(L, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getlightuserdataname {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getlightuserdataname");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_getlightuserdataname(lua_State *L, int tag)
     * }
     */
    public static FunctionDescriptor lua_getlightuserdataname$descriptor() {
        return lua_getlightuserdataname.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_getlightuserdataname(lua_State *L, int tag)
     * }
     */
    public static MethodHandle lua_getlightuserdataname$handle() {
        return lua_getlightuserdataname.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_getlightuserdataname(lua_State *L, int tag)
     * }
     */
    public static MemorySegment lua_getlightuserdataname$address() {
        return lua_getlightuserdataname.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_getlightuserdataname(lua_State *L, int tag)
     * }
     */
    public static MemorySegment lua_getlightuserdataname(MemorySegment L, int tag) {
        var mh$ = lua_getlightuserdataname.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getlightuserdataname", L, tag);
            }
            // The address must be checked for 0 before reading it with getString(0).
            return (MemorySegment)mh$.invokeExact(L, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_usesexport {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_usesexport");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_usesexport(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_usesexport$descriptor() {
        return lua_usesexport.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_usesexport(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_usesexport$handle() {
        return lua_usesexport.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_usesexport(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_usesexport$address() {
        return lua_usesexport.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_usesexport(lua_State *L, int idx)
     * }
     */
    public static int lua_usesexport(MemorySegment L, int idx) {
        var mh$ = lua_usesexport.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_usesexport", L, idx);
            }
            // The int result is a flag passed through unchanged.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_ref {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_ref");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_ref(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor lua_ref$descriptor() {
        return lua_ref.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_ref(lua_State *L, int idx)
     * }
     */
    public static MethodHandle lua_ref$handle() {
        return lua_ref.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_ref(lua_State *L, int idx)
     * }
     */
    public static MemorySegment lua_ref$address() {
        return lua_ref.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_ref(lua_State *L, int idx)
     * }
     */
    public static int lua_ref(MemorySegment L, int idx) {
        var mh$ = lua_ref.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_ref", L, idx);
            }
            // The int result is a reference number. Pass it unchanged to lua_unref.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_unref {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_unref");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_unref(lua_State *L, int ref)
     * }
     */
    public static FunctionDescriptor lua_unref$descriptor() {
        return lua_unref.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_unref(lua_State *L, int ref)
     * }
     */
    public static MethodHandle lua_unref$handle() {
        return lua_unref.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_unref(lua_State *L, int ref)
     * }
     */
    public static MemorySegment lua_unref$address() {
        return lua_unref.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_unref(lua_State *L, int ref)
     * }
     */
    public static int lua_unref(MemorySegment L, int ref) {
        var mh$ = lua_unref.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_unref", L, ref);
            }
            // The ref must be a value returned by lua_ref for this state.
            return (int)mh$.invokeExact(L, ref);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_stackdepth {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_stackdepth");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_stackdepth(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_stackdepth$descriptor() {
        return lua_stackdepth.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_stackdepth(lua_State *L)
     * }
     */
    public static MethodHandle lua_stackdepth$handle() {
        return lua_stackdepth.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_stackdepth(lua_State *L)
     * }
     */
    public static MemorySegment lua_stackdepth$address() {
        return lua_stackdepth.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_stackdepth(lua_State *L)
     * }
     */
    public static int lua_stackdepth(MemorySegment L) {
        var mh$ = lua_stackdepth.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_stackdepth", L);
            }
            // The int result is passed through unchanged.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getinfo {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getinfo");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_getinfo(lua_State *L, int level, const char *what, void *ar)
     * }
     */
    public static FunctionDescriptor lua_getinfo$descriptor() {
        return lua_getinfo.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_getinfo(lua_State *L, int level, const char *what, void *ar)
     * }
     */
    public static MethodHandle lua_getinfo$handle() {
        return lua_getinfo.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_getinfo(lua_State *L, int level, const char *what, void *ar)
     * }
     */
    public static MemorySegment lua_getinfo$address() {
        return lua_getinfo.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_getinfo(lua_State *L, int level, const char *what, void *ar)
     * }
     */
    public static int lua_getinfo(MemorySegment L, int level, MemorySegment what, MemorySegment ar) {
        var mh$ = lua_getinfo.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getinfo", L, level, what, ar);
            }
            // what must be a zero-terminated native string. ar must be native memory large enough
            // for what the callee writes, because the linker passes only the address and checks no
            // size.
            return (int)mh$.invokeExact(L, level, what, ar);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getargument {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getargument");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int lua_getargument(lua_State *L, int level, int n)
     * }
     */
    public static FunctionDescriptor lua_getargument$descriptor() {
        return lua_getargument.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int lua_getargument(lua_State *L, int level, int n)
     * }
     */
    public static MethodHandle lua_getargument$handle() {
        return lua_getargument.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int lua_getargument(lua_State *L, int level, int n)
     * }
     */
    public static MemorySegment lua_getargument$address() {
        return lua_getargument.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int lua_getargument(lua_State *L, int level, int n)
     * }
     */
    public static int lua_getargument(MemorySegment L, int level, int n) {
        var mh$ = lua_getargument.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getargument", L, level, n);
            }
            // The int result is a flag; non-zero means a value was pushed.
            return (int)mh$.invokeExact(L, level, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getlocal {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getlocal");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_getlocal(lua_State *L, int level, int n)
     * }
     */
    public static FunctionDescriptor lua_getlocal$descriptor() {
        return lua_getlocal.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_getlocal(lua_State *L, int level, int n)
     * }
     */
    public static MethodHandle lua_getlocal$handle() {
        return lua_getlocal.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_getlocal(lua_State *L, int level, int n)
     * }
     */
    public static MemorySegment lua_getlocal$address() {
        return lua_getlocal.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_getlocal(lua_State *L, int level, int n)
     * }
     */
    public static MemorySegment lua_getlocal(MemorySegment L, int level, int n) {
        var mh$ = lua_getlocal.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getlocal", L, level, n);
            }
            // Check the returned address for 0 before reading it as a string.
            return (MemorySegment)mh$.invokeExact(L, level, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setlocal {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setlocal");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_setlocal(lua_State *L, int level, int n)
     * }
     */
    public static FunctionDescriptor lua_setlocal$descriptor() {
        return lua_setlocal.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_setlocal(lua_State *L, int level, int n)
     * }
     */
    public static MethodHandle lua_setlocal$handle() {
        return lua_setlocal.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_setlocal(lua_State *L, int level, int n)
     * }
     */
    public static MemorySegment lua_setlocal$address() {
        return lua_setlocal.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_setlocal(lua_State *L, int level, int n)
     * }
     */
    public static MemorySegment lua_setlocal(MemorySegment L, int level, int n) {
        var mh$ = lua_setlocal.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setlocal", L, level, n);
            }
            // Check the returned address for 0 before reading it as a string.
            return (MemorySegment)mh$.invokeExact(L, level, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getupvalue {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getupvalue");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_getupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static FunctionDescriptor lua_getupvalue$descriptor() {
        return lua_getupvalue.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_getupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static MethodHandle lua_getupvalue$handle() {
        return lua_getupvalue.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_getupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static MemorySegment lua_getupvalue$address() {
        return lua_getupvalue.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_getupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static MemorySegment lua_getupvalue(MemorySegment L, int funcindex, int n) {
        var mh$ = lua_getupvalue.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getupvalue", L, funcindex, n);
            }
            // Check the returned address for 0 before reading it as a string.
            return (MemorySegment)mh$.invokeExact(L, funcindex, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_setupvalue {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_INT
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_setupvalue");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_setupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static FunctionDescriptor lua_setupvalue$descriptor() {
        return lua_setupvalue.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_setupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static MethodHandle lua_setupvalue$handle() {
        return lua_setupvalue.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_setupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static MemorySegment lua_setupvalue$address() {
        return lua_setupvalue.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_setupvalue(lua_State *L, int funcindex, int n)
     * }
     */
    public static MemorySegment lua_setupvalue(MemorySegment L, int funcindex, int n) {
        var mh$ = lua_setupvalue.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_setupvalue", L, funcindex, n);
            }
            // Check the returned address for 0 before reading it as a string.
            return (MemorySegment)mh$.invokeExact(L, funcindex, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_debugtrace {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_debugtrace");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * const char *lua_debugtrace(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_debugtrace$descriptor() {
        return lua_debugtrace.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * const char *lua_debugtrace(lua_State *L)
     * }
     */
    public static MethodHandle lua_debugtrace$handle() {
        return lua_debugtrace.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * const char *lua_debugtrace(lua_State *L)
     * }
     */
    public static MemorySegment lua_debugtrace$address() {
        return lua_debugtrace.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *lua_debugtrace(lua_State *L)
     * }
     */
    public static MemorySegment lua_debugtrace(MemorySegment L) {
        var mh$ = lua_debugtrace.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_debugtrace", L);
            }
            // The returned string memory belongs to native code. Copy it with getString(0) before
            // making further calls on this state.
            return (MemorySegment)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_getcoverage {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            lua_h.C_POINTER,
            lua_h.C_INT,
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_getcoverage");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void lua_getcoverage(lua_State *L, int funcindex, void *context, void (*)
     * }
     */
    public static FunctionDescriptor lua_getcoverage$descriptor() {
        return lua_getcoverage.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void lua_getcoverage(lua_State *L, int funcindex, void *context, void (*)
     * }
     */
    public static MethodHandle lua_getcoverage$handle() {
        return lua_getcoverage.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void lua_getcoverage(lua_State *L, int funcindex, void *context, void (*)
     * }
     */
    public static MemorySegment lua_getcoverage$address() {
        return lua_getcoverage.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_getcoverage(lua_State *L, int funcindex, void *context, void (*)
     * }
     */
    public static void lua_getcoverage(MemorySegment L, int funcindex, MemorySegment context, MemorySegment callback) {
        var mh$ = lua_getcoverage.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_getcoverage", L, funcindex, context, callback);
            }
            // callback must be a native function address, typically an upcall stub. Its arena must
            // stay alive at least until this call returns. context is handed to native code as an
            // address only.
            mh$.invokeExact(L, funcindex, context, callback);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_callbacks {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            lua_h.C_POINTER,
            lua_h.C_POINTER
        );

        public static final MemorySegment ADDR = lua_h.findOrThrow("lua_callbacks");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * lua_Callbacks *lua_callbacks(lua_State *L)
     * }
     */
    public static FunctionDescriptor lua_callbacks$descriptor() {
        return lua_callbacks.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * lua_Callbacks *lua_callbacks(lua_State *L)
     * }
     */
    public static MethodHandle lua_callbacks$handle() {
        return lua_callbacks.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * lua_Callbacks *lua_callbacks(lua_State *L)
     * }
     */
    public static MemorySegment lua_callbacks$address() {
        return lua_callbacks.ADDR;
    }

    /**
     * {@snippet lang=c :
     * lua_Callbacks *lua_callbacks(lua_State *L)
     * }
     */
    public static MemorySegment lua_callbacks(MemorySegment L) {
        var mh$ = lua_callbacks.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_callbacks", L);
            }
            // The returned address points into native memory owned by the state. Writes through it
            // affect that state and become invalid after lua_close.
            return (MemorySegment)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * These values are fixed. Pass them as idx to any wrapper taking a stack index.
     */
    public static int LUA_REGISTRYINDEX() {
        return LUA_REGISTRYINDEX;
    }
    public static int LUA_ENVIRONINDEX() {
        return LUA_ENVIRONINDEX;
    }
    public static int LUA_GLOBALSINDEX() {
        return LUA_GLOBALSINDEX;
    }
}

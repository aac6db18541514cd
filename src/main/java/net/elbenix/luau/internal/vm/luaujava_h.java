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

/**
 * Static bindings to native Luau functions through the foreign function API. Each native function
 * has a private holder class whose static fields hold its descriptor, resolved address and
 * downcall handle. Four public static methods expose that function: $descriptor, $handle,
 * $address, and a typed wrapper that invokes the handle. Pointers cross as MemorySegment, C int as
 * int, and C long or size_t as long.
 */
public class luaujava_h {

    /**
     * Package-private and never called in this class; every member is static, so the class is used
     * only through its static methods.
     */
    luaujava_h() {
        // Should not be called directly
    }

    /**
     * An automatic arena: memory allocated from it is freed by the garbage collector once no
     * segment from it is reachable. It cannot be closed by hand, so nothing allocated here has a
     * fixed end of life.
     */
    static final Arena LIBRARY_ARENA = Arena.ofAuto();
    /**
     * Read once, when this class initializes, from the system property jextract.trace.downcalls.
     * It is true only when the property equals "true", ignoring case. Setting the property after
     * this class is first touched has no effect, so pass it on the command line, as
     * -Djextract.trace.downcalls=true.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Prints one line per native call to standard output, before the call is made, such as
     * luaW_objlen(MemorySegment{...}, -1). A call with no arguments prints empty parentheses. Each
     * argument is converted with toString, so every argument must be non-null while tracing is on.
     */
    static void traceDowncall(String name, Object... args) {
         String traceArgs = Arrays.stream(args)
                       .map(Object::toString)
                       .collect(Collectors.joining(", "));
         // The format ends in a literal \n rather than %n, so the line break is a bare newline on
         // every platform.
         System.out.printf("%s(%s)\n", name, traceArgs);
    }

    /**
     * Every holder class calls this from its static initializer. A missing symbol is therefore
     * reported the first time that one function is used, not when luaujava_h loads.
     * UnsatisfiedLinkError is an Error, so class initialization rethrows it unwrapped on that
     * first use. Any later use of the same holder fails with NoClassDefFoundError.
     */
    static MemorySegment findOrThrow(String symbol) {
        return SYMBOL_LOOKUP.find(symbol)
            .orElseThrow(() -> new UnsatisfiedLinkError("unresolved symbol: " + symbol));
    }

    /**
     * Finds the instance method name on the functional interface fi, using the Java method type
     * that fdesc maps to, for building upcall stubs. It uses this class's own lookup, so fi and
     * the method must be accessible from here. A missing or mistyped method is a programming
     * error, so the checked exception becomes an AssertionError instead of being declared.
     */
    static MethodHandle upcallHandle(Class<?> fi, String name, FunctionDescriptor fdesc) {
        try {
            return MethodHandles.lookup().findVirtual(fi, name, fdesc.toMethodType());
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Returns a copy of layout in which every value layout, however deeply nested, has byte
     * alignment align. Padding comes back unchanged, and sequences keep their element count. For
     * example, align(JAVA_INT, 1) gives a 4-byte int that may sit at any offset, as in a packed
     * struct. Raising the alignment instead can make structLayout or sequenceLayout reject members
     * or elements that no longer fit it.
     */
    static MemoryLayout align(MemoryLayout layout, long align) {
        // No default branch is needed, because MemoryLayout is sealed and these four cases cover
        // all of its subtypes.
        return switch (layout) {
            case PaddingLayout p -> p;
            case ValueLayout v -> v.withByteAlignment(align);
            case GroupLayout g -> {
                MemoryLayout[] alignedMembers = g.memberLayouts().stream()
                        .map(m -> align(m, align)).toArray(MemoryLayout[]::new);
                // A group that is not a struct is a union, the only other GroupLayout. Both are
                // rebuilt without a name, so a nested struct or union loses its name and a
                // PathElement that names it no longer resolves. Value members keep their names,
                // because withByteAlignment preserves them.
                yield g instanceof StructLayout ?
                        MemoryLayout.structLayout(alignedMembers) : MemoryLayout.unionLayout(alignedMembers);
            }
            // The sequence is rebuilt around the realigned element. Its name is not carried over.
            case SequenceLayout s -> MemoryLayout.sequenceLayout(s.elementCount(), align(s.elementLayout(), align));
        };
    }
    /**
     * loaderLookup sees only libraries loaded with System.load or System.loadLibrary through this
     * class's loader. The native Luau library must be loaded that way before the first binding is
     * used. Symbols not found there fall back to the linker's default lookup. Although this field
     * is declared after findOrThrow, it is set before any holder uses it, because a nested holder
     * class initializes only after luaujava_h has finished.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup()
            .or(Linker.nativeLinker().defaultLookup());

    /**
     * One byte, matching a C bool.
     */
    public static final ValueLayout.OfBoolean C_BOOL = ValueLayout.JAVA_BOOLEAN;
    /**
     * A C char is read and written as a signed Java byte.
     */
    public static final ValueLayout.OfByte C_CHAR = ValueLayout.JAVA_BYTE;
    public static final ValueLayout.OfShort C_SHORT = ValueLayout.JAVA_SHORT;
    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    public static final ValueLayout.OfLong C_LONG_LONG = ValueLayout.JAVA_LONG;
    public static final ValueLayout.OfFloat C_FLOAT = ValueLayout.JAVA_FLOAT;
    public static final ValueLayout.OfDouble C_DOUBLE = ValueLayout.JAVA_DOUBLE;
    /**
     * Every pointer gets a target layout of Long.MAX_VALUE bytes. Segments returned by downcalls
     * can then be read at any offset without reinterpret, and getString(0) can scan a returned C
     * string to its terminator. Nothing bounds such a segment. The caller must keep reads within
     * the real size: the length written through len, or the sz that was requested.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
        .withTargetLayout(MemoryLayout.sequenceLayout(java.lang.Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * C long is mapped to 8 bytes. The bindings below use it for both long and size_t parameters,
     * so callers pass a Java long there; an int argument would not match the handle.
     */
    public static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;

    /**
     * Holder for lua_xmove. Its static fields initialize on first access, so the symbol is looked
     * up and the handle linked only once, on the first call to any of the four methods below.
     * Symbols of functions that are never used never need to exist.
     */
    private static class lua_xmove {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("lua_xmove");

        /**
         * The handle's type, (MemorySegment, MemorySegment, int)void, comes from DESC. Direct
         * callers must use exactly these types.
         */
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void lua_xmove(lua_State *from, lua_State *to, int n)
     * }
     */
    public static FunctionDescriptor lua_xmove$descriptor() {
        return lua_xmove.DESC;
    }

    /**
     * {@snippet lang=c :
     * void lua_xmove(lua_State *from, lua_State *to, int n)
     * }
     */
    public static MethodHandle lua_xmove$handle() {
        // Callers who invoke this handle themselves skip tracing and the AssertionError wrapping.
        // They must match DESC exactly when using invokeExact.
        return lua_xmove.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void lua_xmove(lua_State *from, lua_State *to, int n)
     * }
     */
    public static MemorySegment lua_xmove$address() {
        // The resolved native entry point, usable where a function pointer argument is needed.
        return lua_xmove.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_xmove(lua_State *from, lua_State *to, int n)
     * }
     */
    public static void lua_xmove(MemorySegment from, MemorySegment to, int n) {
        // Read before the try block on purpose. If the holder class fails to initialize, for
        // example on an unresolved symbol, that error reaches the caller unchanged instead of
        // being wrapped in AssertionError below.
        var mh$ = lua_xmove.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_xmove", from, to, n);
            }
            // In the Lua C API, lua_xmove pops n values from from and pushes them onto to. Both
            // states must share the same global state. invokeExact needs two MemorySegment and an
            // int here, with no return value.
            mh$.invokeExact(from, to, n);
        } catch (Throwable ex$) {
           // invokeExact declares Throwable, so everything it raises is rethrown unchecked as
           // AssertionError, with the cause attached. That covers a WrongMethodTypeException from
           // a mismatched call, an IllegalArgumentException for a heap segment passed where a
           // pointer is expected, and a NullPointerException from tracing a null argument.
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class lua_xpush {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("lua_xpush");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void lua_xpush(lua_State *from, lua_State *to, int idx)
     * }
     */
    public static FunctionDescriptor lua_xpush$descriptor() {
        return lua_xpush.DESC;
    }

    /**
     * {@snippet lang=c :
     * void lua_xpush(lua_State *from, lua_State *to, int idx)
     * }
     */
    public static MethodHandle lua_xpush$handle() {
        return lua_xpush.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void lua_xpush(lua_State *from, lua_State *to, int idx)
     * }
     */
    public static MemorySegment lua_xpush$address() {
        return lua_xpush.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void lua_xpush(lua_State *from, lua_State *to, int idx)
     * }
     */
    public static void lua_xpush(MemorySegment from, MemorySegment to, int idx) {
        var mh$ = lua_xpush.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("lua_xpush", from, to, idx);
            }
            // idx is a stack index in from. The value at that index is pushed onto to.
            mh$.invokeExact(from, to, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes no arguments and returns nothing, so DESC is an empty void descriptor and the handle
     * type is ()void.
     */
    private static class luaW_setflagsdefault {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(

        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_setflagsdefault");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_setflagsdefault(void)
     * }
     */
    public static FunctionDescriptor luaW_setflagsdefault$descriptor() {
        return luaW_setflagsdefault.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setflagsdefault(void)
     * }
     */
    public static MethodHandle luaW_setflagsdefault$handle() {
        return luaW_setflagsdefault.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setflagsdefault(void)
     * }
     */
    public static MemorySegment luaW_setflagsdefault$address() {
        return luaW_setflagsdefault.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setflagsdefault(void)
     * }
     */
    public static void luaW_setflagsdefault() {
        var mh$ = luaW_setflagsdefault.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_setflagsdefault");
            }
            mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_getstatus {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_getstatus");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_getstatus(lua_State *L)
     * }
     */
    public static FunctionDescriptor luaW_getstatus$descriptor() {
        return luaW_getstatus.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_getstatus(lua_State *L)
     * }
     */
    public static MethodHandle luaW_getstatus$handle() {
        return luaW_getstatus.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_getstatus(lua_State *L)
     * }
     */
    public static MemorySegment luaW_getstatus$address() {
        return luaW_getstatus.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_getstatus(lua_State *L)
     * }
     */
    public static int luaW_getstatus(MemorySegment L) {
        var mh$ = luaW_getstatus.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_getstatus", L);
            }
            // The (int) cast is required. Without it the call site would expect Object, and
            // invokeExact would throw WrongMethodTypeException, which the catch below turns into
            // an AssertionError.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * No arguments and no result, like luaW_setflagsdefault.
     */
    private static class luaW_assertconf_log {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(

        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_assertconf_log");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_log(void)
     * }
     */
    public static FunctionDescriptor luaW_assertconf_log$descriptor() {
        return luaW_assertconf_log.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_log(void)
     * }
     */
    public static MethodHandle luaW_assertconf_log$handle() {
        return luaW_assertconf_log.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_log(void)
     * }
     */
    public static MemorySegment luaW_assertconf_log$address() {
        return luaW_assertconf_log.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_log(void)
     * }
     */
    public static void luaW_assertconf_log() {
        var mh$ = luaW_assertconf_log.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_assertconf_log");
            }
            mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * No arguments and no result.
     */
    private static class luaW_assertconf_dump {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(

        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_assertconf_dump");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_dump(void)
     * }
     */
    public static FunctionDescriptor luaW_assertconf_dump$descriptor() {
        return luaW_assertconf_dump.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_dump(void)
     * }
     */
    public static MethodHandle luaW_assertconf_dump$handle() {
        return luaW_assertconf_dump.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_dump(void)
     * }
     */
    public static MemorySegment luaW_assertconf_dump$address() {
        return luaW_assertconf_dump.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_assertconf_dump(void)
     * }
     */
    public static void luaW_assertconf_dump() {
        var mh$ = luaW_assertconf_dump.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_assertconf_dump");
            }
            mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_codegen_compile {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_codegen_compile");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_codegen_compile(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_codegen_compile$descriptor() {
        return luaW_codegen_compile.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_codegen_compile(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_codegen_compile$handle() {
        return luaW_codegen_compile.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_codegen_compile(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_codegen_compile$address() {
        return luaW_codegen_compile.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_codegen_compile(lua_State *L, int idx)
     * }
     */
    public static int luaW_codegen_compile(MemorySegment L, int idx) {
        var mh$ = luaW_codegen_compile.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_codegen_compile", L, idx);
            }
            // Passes the state and a stack index, and returns the native int unchanged.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_isinlined {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_isinlined");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_isinlined(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_isinlined$descriptor() {
        return luaW_isinlined.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_isinlined(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_isinlined$handle() {
        return luaW_isinlined.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_isinlined(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_isinlined$address() {
        return luaW_isinlined.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_isinlined(lua_State *L, int idx)
     * }
     */
    public static int luaW_isinlined(MemorySegment L, int idx) {
        var mh$ = luaW_isinlined.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_isinlined", L, idx);
            }
            // Returns the native int unchanged. idx is a stack index.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_newstate {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_newstate");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Takes one pointer and returns one pointer, both crossing as MemorySegment.
     */
    public static FunctionDescriptor luaW_newstate$descriptor() {
        return luaW_newstate.DESC;
    }

    public static MethodHandle luaW_newstate$handle() {
        return luaW_newstate.HANDLE;
    }

    public static MemorySegment luaW_newstate$address() {
        return luaW_newstate.ADDR;
    }

    /**
     * The returned state pointer carries the unbounded C_POINTER target layout. Treat it as an
     * opaque handle to pass to the other bindings, not as memory to read. It is never Java null; a
     * zero pointer arrives as a segment whose address() is 0.
     */
    public static MemorySegment luaW_newstate(MemorySegment f) {
        var mh$ = luaW_newstate.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_newstate", f);
            }
            return (MemorySegment)mh$.invokeExact(f);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_newthread {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_newthread");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * lua_State *luaW_newthread(lua_State *L)
     * }
     */
    public static FunctionDescriptor luaW_newthread$descriptor() {
        return luaW_newthread.DESC;
    }

    /**
     * {@snippet lang=c :
     * lua_State *luaW_newthread(lua_State *L)
     * }
     */
    public static MethodHandle luaW_newthread$handle() {
        return luaW_newthread.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * lua_State *luaW_newthread(lua_State *L)
     * }
     */
    public static MemorySegment luaW_newthread$address() {
        return luaW_newthread.ADDR;
    }

    /**
     * {@snippet lang=c :
     * lua_State *luaW_newthread(lua_State *L)
     * }
     */
    public static MemorySegment luaW_newthread(MemorySegment L) {
        var mh$ = luaW_newthread.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_newthread", L);
            }
            // The returned lua_State is an opaque handle, like the one returned by luaW_newstate.
            return (MemorySegment)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_resetthread {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_resetthread");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_resetthread(lua_State *L)
     * }
     */
    public static FunctionDescriptor luaW_resetthread$descriptor() {
        return luaW_resetthread.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_resetthread(lua_State *L)
     * }
     */
    public static MethodHandle luaW_resetthread$handle() {
        return luaW_resetthread.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_resetthread(lua_State *L)
     * }
     */
    public static MemorySegment luaW_resetthread$address() {
        return luaW_resetthread.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_resetthread(lua_State *L)
     * }
     */
    public static void luaW_resetthread(MemorySegment L) {
        var mh$ = luaW_resetthread.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_resetthread", L);
            }
            // Takes only the state, and returns nothing.
            mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_equal {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_equal");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_equal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static FunctionDescriptor luaW_equal$descriptor() {
        return luaW_equal.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_equal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static MethodHandle luaW_equal$handle() {
        return luaW_equal.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_equal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static MemorySegment luaW_equal$address() {
        return luaW_equal.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_equal(lua_State *L, int idx1, int idx2)
     * }
     */
    public static int luaW_equal(MemorySegment L, int idx1, int idx2) {
        var mh$ = luaW_equal.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_equal", L, idx1, idx2);
            }
            // Both indices refer to the stack of L; the int result comes back unchanged.
            return (int)mh$.invokeExact(L, idx1, idx2);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_lessthan {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_lessthan");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_lessthan(lua_State *L, int idx1, int idx2)
     * }
     */
    public static FunctionDescriptor luaW_lessthan$descriptor() {
        return luaW_lessthan.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_lessthan(lua_State *L, int idx1, int idx2)
     * }
     */
    public static MethodHandle luaW_lessthan$handle() {
        return luaW_lessthan.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_lessthan(lua_State *L, int idx1, int idx2)
     * }
     */
    public static MemorySegment luaW_lessthan$address() {
        return luaW_lessthan.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_lessthan(lua_State *L, int idx1, int idx2)
     * }
     */
    public static int luaW_lessthan(MemorySegment L, int idx1, int idx2) {
        var mh$ = luaW_lessthan.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_lessthan", L, idx1, idx2);
            }
            // Both indices refer to the stack of L; the int result comes back unchanged.
            return (int)mh$.invokeExact(L, idx1, idx2);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_tolstring {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_tolstring");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * const char *luaW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static FunctionDescriptor luaW_tolstring$descriptor() {
        return luaW_tolstring.DESC;
    }

    /**
     * {@snippet lang=c :
     * const char *luaW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static MethodHandle luaW_tolstring$handle() {
        return luaW_tolstring.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * const char *luaW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static MemorySegment luaW_tolstring$address() {
        return luaW_tolstring.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *luaW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static MemorySegment luaW_tolstring(MemorySegment L, int idx, MemorySegment len) {
        var mh$ = luaW_tolstring.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_tolstring", L, idx, len);
            }
            // len is a size_t pointer, so pass a writable segment of at least C_LONG.byteSize()
            // bytes. The returned string segment is unbounded: bound it with the length read back.
            // For example, a length of 5 means read offsets 0 to 4, via asSlice(0, 5).
            return (MemorySegment)mh$.invokeExact(L, idx, len);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_objlen {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_objlen");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_objlen(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_objlen$descriptor() {
        return luaW_objlen.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_objlen(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_objlen$handle() {
        return luaW_objlen.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_objlen(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_objlen$address() {
        return luaW_objlen.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_objlen(lua_State *L, int idx)
     * }
     */
    public static int luaW_objlen(MemorySegment L, int idx) {
        var mh$ = luaW_objlen.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_objlen", L, idx);
            }
            // idx is a stack index. The result is a C int, so it is returned as a Java int.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_pushlstring {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_LONG
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_pushlstring");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushlstring(lua_State *L, const char *s, size_t l)
     * }
     */
    public static FunctionDescriptor luaW_pushlstring$descriptor() {
        return luaW_pushlstring.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushlstring(lua_State *L, const char *s, size_t l)
     * }
     */
    public static MethodHandle luaW_pushlstring$handle() {
        return luaW_pushlstring.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushlstring(lua_State *L, const char *s, size_t l)
     * }
     */
    public static MemorySegment luaW_pushlstring$address() {
        return luaW_pushlstring.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushlstring(lua_State *L, const char *s, size_t l)
     * }
     */
    public static void luaW_pushlstring(MemorySegment L, MemorySegment s, long l) {
        var mh$ = luaW_pushlstring.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_pushlstring", L, s, l);
            }
            // l is the 8-byte size_t and s must hold at least l bytes. For example, pushing the
            // UTF-8 bytes of "hi" passes a segment of at least 2 bytes and l = 2. s must be a
            // native segment, because a heap segment is rejected as a pointer argument.
            mh$.invokeExact(L, s, l);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_pushcclosurek {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_pushcclosurek");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushcclosurek(lua_State *L, void *fn, const char *debugname, int nup, void *cont)
     * }
     */
    public static FunctionDescriptor luaW_pushcclosurek$descriptor() {
        return luaW_pushcclosurek.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushcclosurek(lua_State *L, void *fn, const char *debugname, int nup, void *cont)
     * }
     */
    public static MethodHandle luaW_pushcclosurek$handle() {
        return luaW_pushcclosurek.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushcclosurek(lua_State *L, void *fn, const char *debugname, int nup, void *cont)
     * }
     */
    public static MemorySegment luaW_pushcclosurek$address() {
        return luaW_pushcclosurek.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_pushcclosurek(lua_State *L, void *fn, const char *debugname, int nup, void *cont)
     * }
     */
    public static void luaW_pushcclosurek(MemorySegment L, MemorySegment fn, MemorySegment debugname, int nup, MemorySegment cont) {
        var mh$ = luaW_pushcclosurek.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_pushcclosurek", L, fn, debugname, nup, cont);
            }
            // fn and cont cross as raw addresses. If they are upcall stubs, the arena that owns
            // them must stay open as long as native code may call the closure; once it closes,
            // those addresses point at freed code. debugname is a C string, allocated for example
            // with Arena.allocateFrom.
            mh$.invokeExact(L, fn, debugname, nup, cont);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_newuserdatatagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_LONG,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_newuserdatatagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatatagged(lua_State *L, long sz, int tag)
     * }
     */
    public static FunctionDescriptor luaW_newuserdatatagged$descriptor() {
        return luaW_newuserdatatagged.DESC;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatatagged(lua_State *L, long sz, int tag)
     * }
     */
    public static MethodHandle luaW_newuserdatatagged$handle() {
        return luaW_newuserdatatagged.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatatagged(lua_State *L, long sz, int tag)
     * }
     */
    public static MemorySegment luaW_newuserdatatagged$address() {
        return luaW_newuserdatatagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatatagged(lua_State *L, long sz, int tag)
     * }
     */
    public static MemorySegment luaW_newuserdatatagged(MemorySegment L, long sz, int tag) {
        var mh$ = luaW_newuserdatatagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_newuserdatatagged", L, sz, tag);
            }
            // sz is passed as the 8-byte long. The returned segment is unbounded, so bound it to
            // the request, for example with reinterpret(sz). With sz = 16, only offsets 0 to 15
            // belong to the block.
            return (MemorySegment)mh$.invokeExact(L, sz, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_newuserdatataggedwithmetatable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_LONG,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_newuserdatataggedwithmetatable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatataggedwithmetatable(lua_State *L, long sz, int tag)
     * }
     */
    public static FunctionDescriptor luaW_newuserdatataggedwithmetatable$descriptor() {
        return luaW_newuserdatataggedwithmetatable.DESC;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatataggedwithmetatable(lua_State *L, long sz, int tag)
     * }
     */
    public static MethodHandle luaW_newuserdatataggedwithmetatable$handle() {
        return luaW_newuserdatataggedwithmetatable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatataggedwithmetatable(lua_State *L, long sz, int tag)
     * }
     */
    public static MemorySegment luaW_newuserdatataggedwithmetatable$address() {
        return luaW_newuserdatataggedwithmetatable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatataggedwithmetatable(lua_State *L, long sz, int tag)
     * }
     */
    public static MemorySegment luaW_newuserdatataggedwithmetatable(MemorySegment L, long sz, int tag) {
        var mh$ = luaW_newuserdatataggedwithmetatable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_newuserdatataggedwithmetatable", L, sz, tag);
            }
            // Same argument types as luaW_newuserdatatagged. Bound the unbounded result to sz
            // before reading or writing it.
            return (MemorySegment)mh$.invokeExact(L, sz, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_newuserdatadtor {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_LONG,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_newuserdatadtor");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatadtor(lua_State *L, long sz, void *dtor)
     * }
     */
    public static FunctionDescriptor luaW_newuserdatadtor$descriptor() {
        return luaW_newuserdatadtor.DESC;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatadtor(lua_State *L, long sz, void *dtor)
     * }
     */
    public static MethodHandle luaW_newuserdatadtor$handle() {
        return luaW_newuserdatadtor.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatadtor(lua_State *L, long sz, void *dtor)
     * }
     */
    public static MemorySegment luaW_newuserdatadtor$address() {
        return luaW_newuserdatadtor.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newuserdatadtor(lua_State *L, long sz, void *dtor)
     * }
     */
    public static MemorySegment luaW_newuserdatadtor(MemorySegment L, long sz, MemorySegment dtor) {
        var mh$ = luaW_newuserdatadtor.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_newuserdatadtor", L, sz, dtor);
            }
            // dtor crosses as a raw address. If it is an upcall stub, its arena must outlive every
            // userdata created with it. The result is unbounded, so bound it to sz.
            return (MemorySegment)mh$.invokeExact(L, sz, dtor);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_newbuffer {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_LONG
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_newbuffer");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newbuffer(lua_State *L, long sz)
     * }
     */
    public static FunctionDescriptor luaW_newbuffer$descriptor() {
        return luaW_newbuffer.DESC;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newbuffer(lua_State *L, long sz)
     * }
     */
    public static MethodHandle luaW_newbuffer$handle() {
        return luaW_newbuffer.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newbuffer(lua_State *L, long sz)
     * }
     */
    public static MemorySegment luaW_newbuffer$address() {
        return luaW_newbuffer.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *luaW_newbuffer(lua_State *L, long sz)
     * }
     */
    public static MemorySegment luaW_newbuffer(MemorySegment L, long sz) {
        var mh$ = luaW_newbuffer.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_newbuffer", L, sz);
            }
            // sz is the 8-byte long. Limit access to the returned segment to sz bytes, for example
            // through asSlice(0, sz).
            return (MemorySegment)mh$.invokeExact(L, sz);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_gettable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_gettable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_gettable(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_gettable$descriptor() {
        return luaW_gettable.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_gettable(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_gettable$handle() {
        return luaW_gettable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_gettable(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_gettable$address() {
        return luaW_gettable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_gettable(lua_State *L, int idx)
     * }
     */
    public static int luaW_gettable(MemorySegment L, int idx) {
        var mh$ = luaW_gettable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_gettable", L, idx);
            }
            // idx is a stack index. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_getfield {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_getfield");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_getfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static FunctionDescriptor luaW_getfield$descriptor() {
        return luaW_getfield.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_getfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MethodHandle luaW_getfield$handle() {
        return luaW_getfield.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_getfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MemorySegment luaW_getfield$address() {
        return luaW_getfield.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_getfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static int luaW_getfield(MemorySegment L, int idx, MemorySegment k) {
        var mh$ = luaW_getfield.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_getfield", L, idx, k);
            }
            // k is a C string, so a Java String must first be copied into a native segment, for
            // example with Arena.allocateFrom, which appends the terminating zero byte.
            return (int)mh$.invokeExact(L, idx, k);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_createtable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_createtable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_createtable(lua_State *L, int narr, int nrec)
     * }
     */
    public static FunctionDescriptor luaW_createtable$descriptor() {
        return luaW_createtable.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_createtable(lua_State *L, int narr, int nrec)
     * }
     */
    public static MethodHandle luaW_createtable$handle() {
        return luaW_createtable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_createtable(lua_State *L, int narr, int nrec)
     * }
     */
    public static MemorySegment luaW_createtable$address() {
        return luaW_createtable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_createtable(lua_State *L, int narr, int nrec)
     * }
     */
    public static void luaW_createtable(MemorySegment L, int narr, int nrec) {
        var mh$ = luaW_createtable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_createtable", L, narr, nrec);
            }
            // narr and nrec cross as C ints.
            mh$.invokeExact(L, narr, nrec);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_settable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_settable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_settable(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_settable$descriptor() {
        return luaW_settable.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_settable(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_settable$handle() {
        return luaW_settable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_settable(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_settable$address() {
        return luaW_settable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_settable(lua_State *L, int idx)
     * }
     */
    public static void luaW_settable(MemorySegment L, int idx) {
        var mh$ = luaW_settable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_settable", L, idx);
            }
            // idx is a stack index; nothing is returned.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_setfield {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_setfield");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_setfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static FunctionDescriptor luaW_setfield$descriptor() {
        return luaW_setfield.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MethodHandle luaW_setfield$handle() {
        return luaW_setfield.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MemorySegment luaW_setfield$address() {
        return luaW_setfield.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static void luaW_setfield(MemorySegment L, int idx, MemorySegment k) {
        var mh$ = luaW_setfield.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_setfield", L, idx, k);
            }
            // k is a C string in native memory, prepared as for luaW_getfield.
            mh$.invokeExact(L, idx, k);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_rawsetfield {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_rawsetfield");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static FunctionDescriptor luaW_rawsetfield$descriptor() {
        return luaW_rawsetfield.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MethodHandle luaW_rawsetfield$handle() {
        return luaW_rawsetfield.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static MemorySegment luaW_rawsetfield$address() {
        return luaW_rawsetfield.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetfield(lua_State *L, int idx, const char *k)
     * }
     */
    public static void luaW_rawsetfield(MemorySegment L, int idx, MemorySegment k) {
        var mh$ = luaW_rawsetfield.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_rawsetfield", L, idx, k);
            }
            // k is a C string in native memory, prepared as for luaW_getfield.
            mh$.invokeExact(L, idx, k);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_rawset {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_rawset");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawset(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_rawset$descriptor() {
        return luaW_rawset.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawset(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_rawset$handle() {
        return luaW_rawset.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawset(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_rawset$address() {
        return luaW_rawset.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawset(lua_State *L, int idx)
     * }
     */
    public static void luaW_rawset(MemorySegment L, int idx) {
        var mh$ = luaW_rawset.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_rawset", L, idx);
            }
            // idx is a stack index; nothing is returned.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_rawseti {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_rawseti");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawseti(lua_State *L, int idx, int n)
     * }
     */
    public static FunctionDescriptor luaW_rawseti$descriptor() {
        return luaW_rawseti.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawseti(lua_State *L, int idx, int n)
     * }
     */
    public static MethodHandle luaW_rawseti$handle() {
        return luaW_rawseti.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawseti(lua_State *L, int idx, int n)
     * }
     */
    public static MemorySegment luaW_rawseti$address() {
        return luaW_rawseti.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawseti(lua_State *L, int idx, int n)
     * }
     */
    public static void luaW_rawseti(MemorySegment L, int idx, int n) {
        var mh$ = luaW_rawseti.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_rawseti", L, idx, n);
            }
            // idx and n both cross as C ints.
            mh$.invokeExact(L, idx, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_rawsetptagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_rawsetptagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static FunctionDescriptor luaW_rawsetptagged$descriptor() {
        return luaW_rawsetptagged.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static MethodHandle luaW_rawsetptagged$handle() {
        return luaW_rawsetptagged.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static MemorySegment luaW_rawsetptagged$address() {
        return luaW_rawsetptagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_rawsetptagged(lua_State *L, int idx, void *p, int tag)
     * }
     */
    public static void luaW_rawsetptagged(MemorySegment L, int idx, MemorySegment p, int tag) {
        var mh$ = luaW_rawsetptagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_rawsetptagged", L, idx, p, tag);
            }
            // p crosses as a raw address and tag as a C int.
            mh$.invokeExact(L, idx, p, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_setmetatable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_setmetatable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_setmetatable(lua_State *L, int objindex)
     * }
     */
    public static FunctionDescriptor luaW_setmetatable$descriptor() {
        return luaW_setmetatable.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_setmetatable(lua_State *L, int objindex)
     * }
     */
    public static MethodHandle luaW_setmetatable$handle() {
        return luaW_setmetatable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_setmetatable(lua_State *L, int objindex)
     * }
     */
    public static MemorySegment luaW_setmetatable$address() {
        return luaW_setmetatable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_setmetatable(lua_State *L, int objindex)
     * }
     */
    public static int luaW_setmetatable(MemorySegment L, int objindex) {
        var mh$ = luaW_setmetatable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_setmetatable", L, objindex);
            }
            // objindex is a stack index. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, objindex);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_yield {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_yield");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_yield(lua_State *L, int nresults)
     * }
     */
    public static FunctionDescriptor luaW_yield$descriptor() {
        return luaW_yield.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_yield(lua_State *L, int nresults)
     * }
     */
    public static MethodHandle luaW_yield$handle() {
        return luaW_yield.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_yield(lua_State *L, int nresults)
     * }
     */
    public static MemorySegment luaW_yield$address() {
        return luaW_yield.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_yield(lua_State *L, int nresults)
     * }
     */
    public static int luaW_yield(MemorySegment L, int nresults) {
        var mh$ = luaW_yield.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_yield", L, nresults);
            }
            // The int result comes back unchanged.
            return (int)mh$.invokeExact(L, nresults);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_break {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_break");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_break(lua_State *L)
     * }
     */
    public static FunctionDescriptor luaW_break$descriptor() {
        return luaW_break.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_break(lua_State *L)
     * }
     */
    public static MethodHandle luaW_break$handle() {
        return luaW_break.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_break(lua_State *L)
     * }
     */
    public static MemorySegment luaW_break$address() {
        return luaW_break.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_break(lua_State *L)
     * }
     */
    public static int luaW_break(MemorySegment L) {
        var mh$ = luaW_break.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_break", L);
            }
            // Takes only the state; the int result comes back unchanged.
            return (int)mh$.invokeExact(L);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_next {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_next");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_next(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_next$descriptor() {
        return luaW_next.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_next(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_next$handle() {
        return luaW_next.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_next(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_next$address() {
        return luaW_next.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_next(lua_State *L, int idx)
     * }
     */
    public static int luaW_next(MemorySegment L, int idx) {
        var mh$ = luaW_next.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_next", L, idx);
            }
            // idx is a stack index. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_concat {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_concat");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_concat(lua_State *L, int n)
     * }
     */
    public static FunctionDescriptor luaW_concat$descriptor() {
        return luaW_concat.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_concat(lua_State *L, int n)
     * }
     */
    public static MethodHandle luaW_concat$handle() {
        return luaW_concat.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_concat(lua_State *L, int n)
     * }
     */
    public static MemorySegment luaW_concat$address() {
        return luaW_concat.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_concat(lua_State *L, int n)
     * }
     */
    public static void luaW_concat(MemorySegment L, int n) {
        var mh$ = luaW_concat.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_concat", L, n);
            }
            // n crosses as a C int; nothing is returned.
            mh$.invokeExact(L, n);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_setlightuserdataname {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_setlightuserdataname");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_setlightuserdataname(lua_State *L, int tag, const char *name)
     * }
     */
    public static FunctionDescriptor luaW_setlightuserdataname$descriptor() {
        return luaW_setlightuserdataname.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setlightuserdataname(lua_State *L, int tag, const char *name)
     * }
     */
    public static MethodHandle luaW_setlightuserdataname$handle() {
        return luaW_setlightuserdataname.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setlightuserdataname(lua_State *L, int tag, const char *name)
     * }
     */
    public static MemorySegment luaW_setlightuserdataname$address() {
        return luaW_setlightuserdataname.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_setlightuserdataname(lua_State *L, int tag, const char *name)
     * }
     */
    public static void luaW_setlightuserdataname(MemorySegment L, int tag, MemorySegment name) {
        var mh$ = luaW_setlightuserdataname.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_setlightuserdataname", L, tag, name);
            }
            // name is a C string in native memory; tag crosses as a C int.
            mh$.invokeExact(L, tag, name);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_clonefunction {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_clonefunction");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonefunction(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_clonefunction$descriptor() {
        return luaW_clonefunction.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonefunction(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_clonefunction$handle() {
        return luaW_clonefunction.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonefunction(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_clonefunction$address() {
        return luaW_clonefunction.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonefunction(lua_State *L, int idx)
     * }
     */
    public static void luaW_clonefunction(MemorySegment L, int idx) {
        var mh$ = luaW_clonefunction.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_clonefunction", L, idx);
            }
            // idx is a stack index; nothing is returned.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_cleartable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_cleartable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_cleartable(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_cleartable$descriptor() {
        return luaW_cleartable.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_cleartable(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_cleartable$handle() {
        return luaW_cleartable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_cleartable(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_cleartable$address() {
        return luaW_cleartable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_cleartable(lua_State *L, int idx)
     * }
     */
    public static void luaW_cleartable(MemorySegment L, int idx) {
        var mh$ = luaW_cleartable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_cleartable", L, idx);
            }
            // idx is a stack index; nothing is returned.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_clonetable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_clonetable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonetable(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaW_clonetable$descriptor() {
        return luaW_clonetable.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonetable(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaW_clonetable$handle() {
        return luaW_clonetable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonetable(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaW_clonetable$address() {
        return luaW_clonetable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_clonetable(lua_State *L, int idx)
     * }
     */
    public static void luaW_clonetable(MemorySegment L, int idx) {
        var mh$ = luaW_clonetable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_clonetable", L, idx);
            }
            // idx is a stack index; nothing is returned.
            mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_newmetatable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_newmetatable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaLW_newmetatable(lua_State *L, const char *tname)
     * }
     */
    public static FunctionDescriptor luaLW_newmetatable$descriptor() {
        return luaLW_newmetatable.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaLW_newmetatable(lua_State *L, const char *tname)
     * }
     */
    public static MethodHandle luaLW_newmetatable$handle() {
        return luaLW_newmetatable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaLW_newmetatable(lua_State *L, const char *tname)
     * }
     */
    public static MemorySegment luaLW_newmetatable$address() {
        return luaLW_newmetatable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaLW_newmetatable(lua_State *L, const char *tname)
     * }
     */
    public static int luaLW_newmetatable(MemorySegment L, MemorySegment tname) {
        var mh$ = luaLW_newmetatable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_newmetatable", L, tname);
            }
            // tname is a C string in native memory. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, tname);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_tolstring {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_tolstring");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static FunctionDescriptor luaLW_tolstring$descriptor() {
        return luaLW_tolstring.DESC;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static MethodHandle luaLW_tolstring$handle() {
        return luaLW_tolstring.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static MemorySegment luaLW_tolstring$address() {
        return luaLW_tolstring.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_tolstring(lua_State *L, int idx, size_t *len)
     * }
     */
    public static MemorySegment luaLW_tolstring(MemorySegment L, int idx, MemorySegment len) {
        var mh$ = luaLW_tolstring.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_tolstring", L, idx, len);
            }
            // Same contract as luaW_tolstring: len needs at least C_LONG.byteSize() writable
            // bytes, and the returned string must be bounded by the length read back.
            return (MemorySegment)mh$.invokeExact(L, idx, len);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_findtable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_findtable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_findtable(lua_State *L, int idx, const char *fname, int szhint)
     * }
     */
    public static FunctionDescriptor luaLW_findtable$descriptor() {
        return luaLW_findtable.DESC;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_findtable(lua_State *L, int idx, const char *fname, int szhint)
     * }
     */
    public static MethodHandle luaLW_findtable$handle() {
        return luaLW_findtable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_findtable(lua_State *L, int idx, const char *fname, int szhint)
     * }
     */
    public static MemorySegment luaLW_findtable$address() {
        return luaLW_findtable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_findtable(lua_State *L, int idx, const char *fname, int szhint)
     * }
     */
    public static MemorySegment luaLW_findtable(MemorySegment L, int idx, MemorySegment fname, int szhint) {
        var mh$ = luaLW_findtable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_findtable", L, idx, fname, szhint);
            }
            // fname is a C string in native memory. The returned const char pointer is unbounded;
            // read it as a C string with getString(0).
            return (MemorySegment)mh$.invokeExact(L, idx, fname, szhint);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_typename {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_typename");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_typename(lua_State *L, int idx)
     * }
     */
    public static FunctionDescriptor luaLW_typename$descriptor() {
        return luaLW_typename.DESC;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_typename(lua_State *L, int idx)
     * }
     */
    public static MethodHandle luaLW_typename$handle() {
        return luaLW_typename.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_typename(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaLW_typename$address() {
        return luaLW_typename.ADDR;
    }

    /**
     * {@snippet lang=c :
     * const char *luaLW_typename(lua_State *L, int idx)
     * }
     */
    public static MemorySegment luaLW_typename(MemorySegment L, int idx) {
        var mh$ = luaLW_typename.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_typename", L, idx);
            }
            // The returned name is a C string. getString(0) works on it only because C_POINTER
            // gives the segment an unbounded size; on a zero-length segment the read would fail.
            return (MemorySegment)mh$.invokeExact(L, idx);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_typeerror {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_typeerror");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaLW_typeerror(lua_State *L, int narg, const char *tname)
     * }
     */
    public static FunctionDescriptor luaLW_typeerror$descriptor() {
        return luaLW_typeerror.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaLW_typeerror(lua_State *L, int narg, const char *tname)
     * }
     */
    public static MethodHandle luaLW_typeerror$handle() {
        return luaLW_typeerror.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaLW_typeerror(lua_State *L, int narg, const char *tname)
     * }
     */
    public static MemorySegment luaLW_typeerror$address() {
        return luaLW_typeerror.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaLW_typeerror(lua_State *L, int narg, const char *tname)
     * }
     */
    public static void luaLW_typeerror(MemorySegment L, int narg, MemorySegment tname) {
        var mh$ = luaLW_typeerror.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_typeerror", L, narg, tname);
            }
            // tname is a C string in native memory; narg crosses as a C int.
            mh$.invokeExact(L, narg, tname);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_argerror {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_argerror");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaLW_argerror(lua_State *L, int narg, const char *extramsg)
     * }
     */
    public static FunctionDescriptor luaLW_argerror$descriptor() {
        return luaLW_argerror.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaLW_argerror(lua_State *L, int narg, const char *extramsg)
     * }
     */
    public static MethodHandle luaLW_argerror$handle() {
        return luaLW_argerror.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaLW_argerror(lua_State *L, int narg, const char *extramsg)
     * }
     */
    public static MemorySegment luaLW_argerror$address() {
        return luaLW_argerror.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaLW_argerror(lua_State *L, int narg, const char *extramsg)
     * }
     */
    public static void luaLW_argerror(MemorySegment L, int narg, MemorySegment extramsg) {
        var mh$ = luaLW_argerror.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_argerror", L, narg, extramsg);
            }
            // extramsg is a C string in native memory; narg crosses as a C int.
            mh$.invokeExact(L, narg, extramsg);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_checkboolean {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_checkboolean");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaLW_checkboolean(lua_State *L, int narg)
     * }
     */
    public static FunctionDescriptor luaLW_checkboolean$descriptor() {
        return luaLW_checkboolean.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaLW_checkboolean(lua_State *L, int narg)
     * }
     */
    public static MethodHandle luaLW_checkboolean$handle() {
        return luaLW_checkboolean.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaLW_checkboolean(lua_State *L, int narg)
     * }
     */
    public static MemorySegment luaLW_checkboolean$address() {
        return luaLW_checkboolean.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaLW_checkboolean(lua_State *L, int narg)
     * }
     */
    public static int luaLW_checkboolean(MemorySegment L, int narg) {
        var mh$ = luaLW_checkboolean.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_checkboolean", L, narg);
            }
            // narg is a stack index. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, narg);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_checkudata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_POINTER
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_checkudata");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudata(lua_State *L, int ud, const char *tname)
     * }
     */
    public static FunctionDescriptor luaLW_checkudata$descriptor() {
        return luaLW_checkudata.DESC;
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudata(lua_State *L, int ud, const char *tname)
     * }
     */
    public static MethodHandle luaLW_checkudata$handle() {
        return luaLW_checkudata.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudata(lua_State *L, int ud, const char *tname)
     * }
     */
    public static MemorySegment luaLW_checkudata$address() {
        return luaLW_checkudata.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudata(lua_State *L, int ud, const char *tname)
     * }
     */
    public static MemorySegment luaLW_checkudata(MemorySegment L, int ud, MemorySegment tname) {
        var mh$ = luaLW_checkudata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_checkudata", L, ud, tname);
            }
            // tname is a C string in native memory. The returned pointer is unbounded; bound it
            // before reading.
            return (MemorySegment)mh$.invokeExact(L, ud, tname);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaLW_checkudatatagged {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_POINTER,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaLW_checkudatatagged");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudatatagged(lua_State *L, int ud, int tag)
     * }
     */
    public static FunctionDescriptor luaLW_checkudatatagged$descriptor() {
        return luaLW_checkudatatagged.DESC;
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudatatagged(lua_State *L, int ud, int tag)
     * }
     */
    public static MethodHandle luaLW_checkudatatagged$handle() {
        return luaLW_checkudatatagged.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudatatagged(lua_State *L, int ud, int tag)
     * }
     */
    public static MemorySegment luaLW_checkudatatagged$address() {
        return luaLW_checkudatatagged.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void *luaLW_checkudatatagged(lua_State *L, int ud, int tag)
     * }
     */
    public static MemorySegment luaLW_checkudatatagged(MemorySegment L, int ud, int tag) {
        var mh$ = luaLW_checkudatatagged.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaLW_checkudatatagged", L, ud, tag);
            }
            // tag crosses as a C int. The returned pointer is unbounded; bound it before reading.
            return (MemorySegment)mh$.invokeExact(L, ud, tag);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_pcallyieldable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT,
            luaujava_h.C_INT,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_pcallyieldable");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_pcallyieldable(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static FunctionDescriptor luaW_pcallyieldable$descriptor() {
        return luaW_pcallyieldable.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_pcallyieldable(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static MethodHandle luaW_pcallyieldable$handle() {
        return luaW_pcallyieldable.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_pcallyieldable(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static MemorySegment luaW_pcallyieldable$address() {
        return luaW_pcallyieldable.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_pcallyieldable(lua_State *L, int nargs, int nresults, int errfunc)
     * }
     */
    public static int luaW_pcallyieldable(MemorySegment L, int nargs, int nresults, int errfunc) {
        var mh$ = luaW_pcallyieldable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_pcallyieldable", L, nargs, nresults, errfunc);
            }
            // nargs, nresults and errfunc cross as C ints. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, nargs, nresults, errfunc);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_isjavaframe {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            luaujava_h.C_INT,
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_isjavaframe");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * int luaW_isjavaframe(lua_State *L, int level)
     * }
     */
    public static FunctionDescriptor luaW_isjavaframe$descriptor() {
        return luaW_isjavaframe.DESC;
    }

    /**
     * {@snippet lang=c :
     * int luaW_isjavaframe(lua_State *L, int level)
     * }
     */
    public static MethodHandle luaW_isjavaframe$handle() {
        return luaW_isjavaframe.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * int luaW_isjavaframe(lua_State *L, int level)
     * }
     */
    public static MemorySegment luaW_isjavaframe$address() {
        return luaW_isjavaframe.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int luaW_isjavaframe(lua_State *L, int level)
     * }
     */
    public static int luaW_isjavaframe(MemorySegment L, int level) {
        var mh$ = luaW_isjavaframe.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_isjavaframe", L, level);
            }
            // level crosses as a C int. The int result comes back unchanged.
            return (int)mh$.invokeExact(L, level);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class luaW_interrupt_preempt_handler {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            luaujava_h.C_POINTER,
            luaujava_h.C_INT
        );

        public static final MemorySegment ADDR = luaujava_h.findOrThrow("luaW_interrupt_preempt_handler");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * {@snippet lang=c :
     * void luaW_interrupt_preempt_handler(lua_State *L, int gc)
     * }
     */
    public static FunctionDescriptor luaW_interrupt_preempt_handler$descriptor() {
        return luaW_interrupt_preempt_handler.DESC;
    }

    /**
     * {@snippet lang=c :
     * void luaW_interrupt_preempt_handler(lua_State *L, int gc)
     * }
     */
    public static MethodHandle luaW_interrupt_preempt_handler$handle() {
        return luaW_interrupt_preempt_handler.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void luaW_interrupt_preempt_handler(lua_State *L, int gc)
     * }
     */
    public static MemorySegment luaW_interrupt_preempt_handler$address() {
        return luaW_interrupt_preempt_handler.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void luaW_interrupt_preempt_handler(lua_State *L, int gc)
     * }
     */
    public static void luaW_interrupt_preempt_handler(MemorySegment L, int gc) {
        var mh$ = luaW_interrupt_preempt_handler.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("luaW_interrupt_preempt_handler", L, gc);
            }
            // gc crosses as a C int; nothing is returned.
            mh$.invokeExact(L, gc);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
}

package net.elbenix.luau.internal.vm;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;

/**
 * What the tests share: the native library is loaded before the first binding call, as a program
 * does, and a few short forms of the calls every test makes.
 */
final class Luau {

    static {
        System.loadLibrary("luaujava");
    }

    static final int LUA_OK = 0, LUA_YIELD = 1, LUA_ERRRUN = 2, LUA_ERRSYNTAX = 3, LUA_ERRMEM = 4, LUA_BREAK = 6;
    static final int LUA_TNONE = -1, LUA_TNIL = 0, LUA_TBOOLEAN = 1, LUA_TLIGHTUSERDATA = 2, LUA_TNUMBER = 3,
            LUA_TINTEGER = 4, LUA_TVECTOR = 5, LUA_TSTRING = 6, LUA_TTABLE = 7, LUA_TFUNCTION = 8,
            LUA_TUSERDATA = 9, LUA_TTHREAD = 10, LUA_TBUFFER = 11;
    static final int LUA_MULTRET = -1;
    /** What a Java function returns to raise the value on top as an error (LUAW_ERROR in luaujava.h). */
    static final int LUAW_ERROR = -2;

    /** The arena of the strings and upcall stubs that the tests hand to native code. */
    static final Arena ARENA = Arena.ofShared();

    private Luau() {
    }

    /** A lua_CFunction written in Java. */
    interface JavaFunction {
        int call(MemorySegment L);
    }

    /** A lua_Continuation written in Java. */
    interface Continuation {
        int call(MemorySegment L, int status);
    }

    static MemorySegment newState() {
        MemorySegment L = luaujava_h.luaW_newstate(MemorySegment.NULL);
        if (L.address() == 0) {
            throw new IllegalStateException("no state");
        }
        return L;
    }

    static MemorySegment cstr(String s) {
        return ARENA.allocateFrom(s);
    }

    static void push(MemorySegment L, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        MemorySegment m = ARENA.allocate(Math.max(1, bytes.length));
        m.copyFrom(MemorySegment.ofArray(bytes));
        luaujava_h.luaW_pushlstring(L, m, bytes.length);
    }

    /** The string at idx (numbers are turned into strings in place), or null. */
    static String str(MemorySegment L, int idx) {
        try (Arena a = Arena.ofConfined()) {
            MemorySegment len = a.allocate(ValueLayout.JAVA_LONG);
            MemorySegment s = luaujava_h.luaW_tolstring(L, idx, len);
            if (s.address() == 0) {
                return null;
            }
            return new String(s.reinterpret(len.get(ValueLayout.JAVA_LONG, 0)).toArray(ValueLayout.JAVA_BYTE),
                    StandardCharsets.UTF_8);
        }
    }

    static MemorySegment function(JavaFunction f) {
        FunctionDescriptor d = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
        return Linker.nativeLinker().upcallStub(
                lua_h.upcallHandle(JavaFunction.class, "call", d).bindTo(f), d, ARENA);
    }

    static MemorySegment continuation(Continuation k) {
        FunctionDescriptor d = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
        return Linker.nativeLinker().upcallStub(
                lua_h.upcallHandle(Continuation.class, "call", d).bindTo(k), d, ARENA);
    }

    /** Pushes f as a Java function named name, over the nup values on top. */
    static void pushFunction(MemorySegment L, String name, int nup, JavaFunction f) {
        luaujava_h.luaW_pushcclosurek(L, function(f), cstr(name), nup, MemorySegment.NULL);
    }
}

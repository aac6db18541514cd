/*
 * Exercises the debug interface from Java. A Java function called inside a hand-assembled chunk
 * reads and changes its callers' frames, locals and upvalues. lua_getcoverage reports per-line hit
 * counts to an upcall. Break and protected-error callbacks are stored straight into lua_Callbacks.
 * LUA_DEBUG mirrors the native lua_Debug layout, and info reads its fields by byte offset, so the
 * two must agree.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Chunk.*;
import static net.elbenix.luau.internal.vm.JavaFunctionsTest.setGlobal;
import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Debugging. */
class DebugTest {

    /**
     * Offsets: name 0, what 8, source 16, short_src 24, linedefined 32, currentline 36, nupvals
     * 40, nparams 41, isvararg 42, then 5 padding bytes so userdata sits at 48, then a 256-byte
     * buffer.
     */
    static final StructLayout LUA_DEBUG = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("name"), ValueLayout.ADDRESS.withName("what"),
            ValueLayout.ADDRESS.withName("source"), ValueLayout.ADDRESS.withName("short_src"),
            ValueLayout.JAVA_INT.withName("linedefined"), ValueLayout.JAVA_INT.withName("currentline"),
            ValueLayout.JAVA_BYTE.withName("nupvals"), ValueLayout.JAVA_BYTE.withName("nparams"),
            ValueLayout.JAVA_BYTE.withName("isvararg"), MemoryLayout.paddingLayout(5),
            ValueLayout.ADDRESS.withName("userdata"), MemoryLayout.sequenceLayout(256, ValueLayout.JAVA_BYTE));

    /** The fields of a lua_Debug that getinfo fills, as text. */
    static String info(MemorySegment L, int level) {
        // Each call takes a fresh block from ARENA, which is only released with the arena.
        MemorySegment ar = ARENA.allocate(LUA_DEBUG);
        // lua_getinfo returns 0 when no frame exists at that level, so level 3 in the test yields
        // null.
        if (lua_h.lua_getinfo(L, level, cstr("slaun"), ar) == 0) {
            return null;
        }
        MemorySegment name = ar.get(ValueLayout.ADDRESS, 0);
        // The reinterpret sizes bound how far getString may read: 8 bytes for what, 64 for
        // short_src and name. A NULL name prints as "?".
        return ar.get(ValueLayout.ADDRESS, 8).reinterpret(8).getString(0) + " "
                + ar.get(ValueLayout.ADDRESS, 24).reinterpret(64).getString(0) + ":" + ar.get(ValueLayout.JAVA_INT, 36)
                + " defined " + ar.get(ValueLayout.JAVA_INT, 32) + " ups " + ar.get(ValueLayout.JAVA_BYTE, 40)
                + " params " + ar.get(ValueLayout.JAVA_BYTE, 41) + (ar.get(ValueLayout.JAVA_BYTE, 42) != 0 ? "+" : "")
                + " " + (name.address() == 0 ? "?" : name.reinterpret(64).getString(0));
    }

    /**
     * local up = 5 -- line 6
     * function f(x) local y = x + up; inspect(); return y end -- lines 2 to 4
     * return f(...) -- line 8
     */
    static Chunk.Fn chunk(Chunk c) {
        Chunk.Fn f = c.fn("f", 1, false);
        f.ups = 1;
        f.linedefined = 2;
        int[] imp = f.kImport("inspect");
        f.at(2).abc(GETUPVAL, 1, 0, 0).abc(ADD, 1, 0, 1)
                .at(3).ad(GETIMPORT, 2, imp[0]).word(imp[1]).abc(CALL, 2, 1, 1)
                .at(4).abc(RETURN, 1, 2, 0);
        // y becomes live at pc 2, right after the ADD, so it is visible during the call to inspect
        // at pc 4.
        f.local("x", 0, 6, 0).local("y", 2, 6, 1).upname("up");
        Chunk.Fn main = c.fn(null, 0, true);
        // main loads 5 into R0, makes f's closure in R1 capturing R0, and calls it with one
        // vararg, keeping one result.
        main.at(6).abc(PREPVARARGS, 0, 0, 0).ad(LOADN, 0, 5)
                .at(7).ad(NEWCLOSURE, 1, main.child(f)).abc(CAPTURE, 1, 0, 0)
                .at(8).abc(GETVARARGS, 2, 2, 0).abc(CALL, 1, 2, 2).abc(RETURN, 1, 2, 0);
        return main;
    }

    @Test
    void javaFunctionReadsItsCallersFrame() {
        MemorySegment L = newState();
        List<String> seen = new ArrayList<>();
        setGlobal(L, "inspect", S -> {
            seen.add("depth " + lua_h.lua_stackdepth(S));
            seen.add(info(S, 0));
            seen.add(info(S, 1));
            seen.add(info(S, 2));
            seen.add(String.valueOf(info(S, 3)));
            // Level 1 is f, so its first argument is 3 and its second local y is 3 + 5 = 8.
            // Setting y to 100 is what makes f return 100 instead of 8.
            lua_h.lua_getargument(S, 1, 1);
            seen.add("arg " + str(S, -1));
            seen.add(lua_h.lua_getlocal(S, 1, 2).getString(0) + "=" + str(S, -1));
            lua_h.lua_pushnumber(S, 100);
            seen.add("set " + lua_h.lua_setlocal(S, 1, 2).getString(0));
            seen.add(String.valueOf(lua_h.lua_getlocal(S, 1, 3).address()));
            lua_h.lua_settop(S, 0);
            // Option "f" pushes f onto the now empty stack. info(S, -1) then describes that
            // function without a running frame, hence line -1.
            lua_h.lua_getinfo(S, 1, cstr("f"), ARENA.allocate(LUA_DEBUG));
            seen.add(info(S, -1));
            seen.add(lua_h.lua_getupvalue(S, 1, 1).getString(0) + "=" + str(S, -1));
            lua_h.lua_pushnumber(S, 7);
            seen.add(lua_h.lua_setupvalue(S, 1, 2).address() + " " + lua_h.lua_gettop(S)); // none: nothing popped
            // Stack at this point: f, the upvalue copy 5 and the 7. The failed set by index 2 left
            // the 7 in place, and this call stores it into up.
            lua_h.lua_setupvalue(S, 1, 1);
            seen.add(lua_h.lua_debugtrace(S).getString(0));
            return 0;
        });
        Chunk c = new Chunk();
        assertEquals(0, c.load(L, chunk(c)));
        lua_h.lua_pushnumber(L, 3);
        assertEquals(LUA_OK, lua_h.lua_pcall(L, 1, 1, 0));
        assertEquals(100, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        assertEquals(List.of("depth 3",
                "C [C]:-1 defined -1 ups 2 params 0+ inspect",
                "Lua chunk:3 defined 2 ups 1 params 1 f",
                "main chunk:8 defined 0 ups 0 params 0+ ?",
                "null", "arg 3", "y=8", "set y", "0", "Lua chunk:-1 defined 2 ups 1 params 1 f", "up=5", "0 3",
                "[C] function inspect\nchunk:3 function f\nchunk:8\n"), seen);
        lua_h.lua_close(L);
    }

    interface Coverage {
        /**
         * One call per function: its name (NULL for main), linedefined, nesting depth, and hits,
         * which holds size int counts.
         */
        void call(MemorySegment context, MemorySegment function, int linedefined, int depth, MemorySegment hits, long size);
    }

    @Test
    void coverageCountsTheHitsOfEachLine() {
        MemorySegment L = newState();
        Chunk c = new Chunk();
        Chunk.Fn g = c.fn("g", 0, false);
        g.linedefined = 3;
        g.at(3).e(COVERAGE, 0).at(4).e(COVERAGE, 0).abc(RETURN, 0, 1, 0);
        Chunk.Fn main = c.fn(null, 0, false);
        main.at(1).e(COVERAGE, 0).ad(NEWCLOSURE, 0, main.child(g))
                .at(2).e(COVERAGE, 0).abc(MOVE, 1, 0, 0).abc(CALL, 1, 1, 1)
                .at(5).abc(MOVE, 1, 0, 0).abc(CALL, 1, 1, 1).abc(RETURN, 0, 1, 0);
        assertEquals(0, c.load(L, main));
        // The call runs a copy so that the chunk stays at index 1 for lua_getcoverage.
        lua_h.lua_pushvalue(L, 1);
        lua_h.lua_call(L, 0, 0);
        List<String> report = new ArrayList<>();
        FunctionDescriptor d = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG);
        MemorySegment cb = Linker.nativeLinker().upcallStub(lua_h.upcallHandle(Coverage.class, "call", d).bindTo(
                (Coverage) (ctx, fn, linedefined, depth, hits, size) -> report.add(
                        (fn.address() == 0 ? "main" : fn.reinterpret(16).getString(0)) + " " + linedefined + " " + depth
                                + " " + Arrays.toString(hits.reinterpret(size * 4).toArray(ValueLayout.JAVA_INT)))),
                d, ARENA);
        lua_h.lua_getcoverage(L, 1, MemorySegment.NULL, cb);
        assertEquals(List.of("main 0 0 [-1, 1, 1, -1, -1, -1]", "g 3 1 [-1, -1, -1, 2, 2]"), report);
        lua_h.lua_close(L);
    }

    interface Hook {
        void call(MemorySegment L, MemorySegment ar);
    }

    interface ErrorHook {
        void call(MemorySegment L);
    }

    @Test
    void breakpointsAndProtectedErrorsReachTheHost() {
        MemorySegment L = newState();
        List<String> events = new ArrayList<>();
        FunctionDescriptor hd = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS);
        FunctionDescriptor ed = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS);
        MemorySegment cbs = lua_h.lua_callbacks(L);
        // Offset 40 is the debugbreak slot and 64 the debugprotectederror slot of lua_Callbacks.
        // The hook reads currentline at offset 36 of the lua_Debug.
        cbs.set(ValueLayout.ADDRESS, 40, Linker.nativeLinker().upcallStub(lua_h.upcallHandle(Hook.class, "call", hd)
                .bindTo((Hook) (S, ar) -> events.add("break at " + ar.reinterpret(LUA_DEBUG.byteSize())
                        .get(ValueLayout.JAVA_INT, 36))), hd, ARENA));
        cbs.set(ValueLayout.ADDRESS, 64, Linker.nativeLinker().upcallStub(lua_h.upcallHandle(ErrorHook.class, "call", ed)
                .bindTo((ErrorHook) S -> events.add("error, depth " + lua_h.lua_stackdepth(S))), ed, ARENA));
        Chunk c = new Chunk();
        Chunk.Fn main = c.fn(null, 0, false);
        main.flags = 1 << 4; // LPF_USES_EXPORT
        main.at(2).abc(BREAK, 0, 0, 0).at(3).abc(LOADNIL, 0, 0, 0).abc(CALL, 0, 1, 1);
        assertEquals(0, c.load(L, main));
        assertEquals(1, lua_h.lua_usesexport(L, 1));
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 0, 0));
        assertEquals(List.of("break at 2", "error, depth 1"), events);
        // After the failed pcall, index 1 holds the error message instead of the function.
        assertEquals(0, lua_h.lua_usesexport(L, 1));
        lua_h.lua_close(L);
    }
}

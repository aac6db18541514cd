/*
 * Builds Luau bytecode by hand with Chunk, loads it into a fresh state and checks both what it
 * computes and how loading and running fail. Each test assembles functions register by register.
 * It then either loads a Chunk directly or builds one blob and loads it several times, runs it
 * through the C API and reads results back with str and lua_tonumberx. Error strings are compared
 * whole, so they pin down the chunk name, the line numbers and the message text. Every test closes
 * its own state at the end.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Chunk.*;
import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import org.junit.jupiter.api.Test;

/** Loading and running bytecode. */
class LoadTest {

    @Test
    void chunkComputesWithAGlobalFunctionATableAndABranch() {
        MemorySegment L = newState();
        Chunk c = new Chunk();
        // function sq(x) return x * x end
        Chunk.Fn sq = c.fn("sq", 1, false);
        // R1 = R0 * R0, then RETURN with B 2 hands back one value, so sq(7) gives 49.
        sq.abc(MUL, 1, 0, 0).abc(RETURN, 1, 2, 0);
        // sq = ...; local t = {}; t.v = sq(7); if 40 < t.v then return "big" .. t.v, #t else return "small" end
        Chunk.Fn main = c.fn(null, 0, true);
        // kImport yields two words: one goes in the D field of GETIMPORT and the other in its aux
        // word.
        int[] imp = main.kImport("sq");
        // CALL with B 2 and C 2 calls R2 with the one argument in R3 and puts its single result in
        // R2, so t.v becomes sq(7) = 49.
        main.abc(PREPVARARGS, 0, 0, 0)
                .ad(NEWCLOSURE, 0, main.child(sq))
                .abc(SETGLOBAL, 0, 0, 0).word(main.kStr("sq"))
                .abc(NEWTABLE, 1, 0, 0).word(0)
                .ad(GETIMPORT, 2, imp[0]).word(imp[1])
                .ad(LOADN, 3, 7)
                .abc(CALL, 2, 2, 2)
                .abc(SETTABLEKS, 2, 1, 0).word(main.kStr("v"))
                .abc(GETTABLEKS, 3, 1, 0).word(main.kStr("v"))
                .ad(LOADN, 4, 40);
        int branch = main.pc();
        // Compares R4 (40) with the register named in the aux word, R3 (49). Since 40 < 49 holds,
        // control has to reach the "big" block, which the returned "big49" confirms.
        main.ad(JUMPIFLT, 4, 0).word(3)
                .ad(LOADK, 5, main.kStr("small"))
                .abc(RETURN, 5, 2, 0);
        // land(branch) aims the recorded jump at the instructions added after it, so the "small"
        // return above is reached only when the comparison fails.
        main.land(branch)
                .ad(LOADK, 5, main.kStr("big"))
                .abc(MOVE, 6, 3, 0)
                .abc(CONCAT, 5, 5, 6)
                .abc(LENGTH, 6, 1, 0)
                .abc(RETURN, 5, 3, 0);
        // A load result of 0 leaves the main function on the stack, as the next two checks show.
        assertEquals(0, c.load(L, main));
        assertEquals(LUA_TFUNCTION, lua_h.lua_type(L, -1));
        assertEquals(1, lua_h.lua_isLfunction(L, -1));
        assertEquals(LUA_OK, lua_h.lua_pcall(L, 0, LUA_MULTRET, 0));
        // RETURN with B 3 yields two values: "big49", and #t, which is 0 because t holds only the
        // key v and no array entries.
        assertEquals(2, lua_h.lua_gettop(L));
        assertEquals("big49", str(L, 1));
        assertEquals(0, lua_h.lua_tonumberx(L, 2, MemorySegment.NULL));
        // SETGLOBAL stored sq as a global, so Java can fetch and call it after the chunk has run.
        assertEquals(LUA_TFUNCTION, luaujava_h.luaW_getfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("sq")));

        // the global function, called from Java
        lua_h.lua_pushnumber(L, 1.5);
        lua_h.lua_call(L, 1, 1);
        // The pushed argument 1.5 squares to 2.25.
        assertEquals(2.25, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        lua_h.lua_close(L);
    }

    @Test
    void blobsThatAreNotCode() {
        MemorySegment L = newState();
        // A blob that starts with a zero byte is taken as a compile error: load returns 1 and
        // pushes the text after that byte, prefixed with the chunk name.
        assertEquals(1, Chunk.load(L, "\0:1: Expected identifier".getBytes()));
        assertEquals("chunk:1: Expected identifier", str(L, -1));
        // The first byte is the version, and 10 lies outside the range named in the message.
        assertEquals(1, Chunk.load(L, new byte[] {10, 1}));
        assertEquals("chunk: bytecode version mismatch (expected [3..9], got 10)", str(L, -1));
        // Version 6 passes the version check, but the bytes after it do not form valid bytecode.
        assertEquals(1, Chunk.load(L, new byte[] {6, 1, 0, 5}));
        assertEquals("chunk: malformed bytecode", str(L, -1));

        // version 3 has neither types version nor proto flags
        Chunk c = new Chunk();
        c.version = 3;
        Chunk.Fn main = c.fn(null, 0, true);
        main.ad(LOADK, 0, main.kNum(0.5)).abc(RETURN, 0, 2, 0);
        assertEquals(0, c.load(L, main));
        lua_h.lua_call(L, 0, 1);
        assertEquals(0.5, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        lua_h.lua_close(L);
    }

    @Test
    void runtimeErrorsCarryTheChunkAndLine() {
        MemorySegment L = newState();
        Chunk c = new Chunk();
        Chunk.Fn main = c.fn(null, 1, false);
        // by the argument: 1: call nil; 2: index nil; 3: arithmetic on a table
        main.ad(LOADN, 1, 1);
        // Each pc() records where a JUMPIFEQ starts. The argument in R0 is compared with R1 (1,
        // then 2), and a match jumps to the code landed there below.
        int j1 = main.pc();
        main.ad(JUMPIFEQ, 0, 0).word(1);
        main.ad(LOADN, 1, 2);
        int j2 = main.pc();
        main.ad(JUMPIFEQ, 0, 0).word(1);
        main.abc(NEWTABLE, 2, 0, 0).word(0).at(3).abc(ADD, 2, 2, 1).abc(RETURN, 2, 2, 0);
        main.land(j1).at(5).abc(LOADNIL, 2, 0, 0).abc(CALL, 2, 1, 1).abc(RETURN, 0, 1, 0);
        main.land(j2).at(7).abc(LOADNIL, 2, 0, 0).abc(GETTABLEKS, 3, 2, 0).word(main.kStr("x"));
        main.abc(RETURN, 0, 1, 0);
        // The blob is built once and loaded again for each argument, because pcall consumes the
        // function.
        byte[] blob = c.build(main);
        String[] expected = {"chunk:5: attempt to call a nil value", "chunk:7: attempt to index nil with 'x'",
                "chunk:3: attempt to perform arithmetic (add) on table and number"};
        // Argument i + 1 selects expected[i]. settop 0 clears the error message before the next
        // round.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, Chunk.load(L, blob));
            lua_h.lua_pushnumber(L, i + 1);
            assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 1, 0, 0));
            assertEquals(expected[i], str(L, -1));
            lua_h.lua_settop(L, 0);
        }

        // an error handler sees the message first
        pushFunction(L, "handler", 0, S -> {
            push(S, "handled: " + str(S, 1));
            return 1;
        });
        // The handler pushed just before sits at index 1, so the last pcall argument 1 names it.
        // It receives the message as its one argument, and its return value replaces the message.
        assertEquals(0, Chunk.load(L, blob));
        lua_h.lua_pushnumber(L, 1);
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 1, 0, 1));
        assertEquals("handled: chunk:5: attempt to call a nil value", str(L, -1));

        // an opcode outside the subset
        Chunk d = new Chunk();
        Chunk.Fn bad = d.fn(null, 0, false);
        bad.abc(GETTABLEN, 0, 0, 0).abc(RETURN, 0, 1, 0);
        assertEquals(0, d.load(L, bad));
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 0, 0));
        assertEquals("chunk:1: unsupported opcode 17", str(L, -1));
        lua_h.lua_close(L);
    }

    @Test
    void endlessRecursionOverflowsEveryTime() {
        MemorySegment L = newState();
        // function r() return r() + 1 end; return r()
        Chunk c = new Chunk();
        Chunk.Fn r = c.fn("r", 0, false);
        int[] imp = r.kImport("r");
        // r fetches the global r and calls it before the add, so no call ever returns and the
        // stack grows until the VM raises an overflow.
        r.ad(GETIMPORT, 0, imp[0]).word(imp[1]).abc(CALL, 0, 1, 2).abc(ADDK, 0, 0, r.kNum(1)).abc(RETURN, 0, 2, 0);
        Chunk.Fn main = c.fn(null, 0, false);
        main.ad(NEWCLOSURE, 0, main.child(r)).abc(SETGLOBAL, 0, 0, 0).word(main.kStr("r"))
                .abc(CALL, 0, 1, 2).abc(RETURN, 0, 2, 0);
        byte[] blob = c.build(main);
        // Running twice shows the state still works after an overflow and fails the same way
        // again.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, Chunk.load(L, blob));
            assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 1, 0));
            assertEquals("chunk:1: stack overflow", str(L, -1));
            lua_h.lua_settop(L, 0);
        }
        lua_h.lua_close(L);
    }
}

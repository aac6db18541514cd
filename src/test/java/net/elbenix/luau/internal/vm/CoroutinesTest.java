/*
 * Runs hand-assembled chunks on threads from luaW_newthread and drives them from Java with
 * lua_resume and lua_resumeerror, asserting statuses, stack tops and returned values. Java
 * functions are installed as globals or closures with continuations; they yield through
 * luaW_yield, stop the thread through luaW_break, or raise by returning LUAW_ERROR. The preemption
 * test instead installs a native interrupt handler in the lua_Callbacks struct. Each test opens
 * its own state with newState and closes it with lua_close.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Chunk.*;
import static net.elbenix.luau.internal.vm.JavaFunctionsTest.callGlobal;
import static net.elbenix.luau.internal.vm.JavaFunctionsTest.setGlobal;
import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Coroutines, yields from Java and preemption. */
class CoroutinesTest {

    /**
     * The lua_costatus codes the assertions compare against: running, suspended, normal, finished
     * and error.
     */
    private static final int LUA_CORUN = 0, LUA_COSUS = 1, LUA_CONOR = 2, LUA_COFIN = 3, LUA_COERR = 4;

    /**
     * The isnum out-parameter is skipped, so a value that is not a number reads as 0.
     */
    private static double num(MemorySegment L, int idx) {
        return lua_h.lua_tonumberx(L, idx, MemorySegment.NULL);
    }

    @Test
    void javaFunctionYieldsAndTheChunkGetsTheResumeValue() {
        MemorySegment L = newState();
        List<Integer> seen = new ArrayList<>();
        // From inside itself, the thread reports yieldable and running. The function then yields
        // twice its first argument as one value.
        setGlobal(L, "ask", S -> {
            seen.add(lua_h.lua_isyieldable(S));
            seen.add(lua_h.lua_costatus(S, S));
            lua_h.lua_pushnumber(S, num(S, 1) * 2);
            return luaujava_h.luaW_yield(S, 1);
        });
        // return ask(...) + 1
        Chunk c = new Chunk();
        Chunk.Fn main = c.fn(null, 0, true);
        int[] imp = main.kImport("ask");
        // GETVARARGS with B = 0 copies all varargs, CALL with B = 0 passes everything up to the
        // top and C = 2 keeps one result, and ADDK adds constant 1 to it.
        main.abc(PREPVARARGS, 0, 0, 0).ad(GETIMPORT, 0, imp[0]).word(imp[1])
                .abc(GETVARARGS, 1, 0, 0).abc(CALL, 0, 0, 2).abc(ADDK, 0, 0, main.kNum(1)).abc(RETURN, 0, 2, 0);
        MemorySegment T = luaujava_h.luaW_newthread(L);
        assertEquals(0, c.load(T, main));
        // This 10 is the chunk's vararg, since the resume below passes one argument.
        lua_h.lua_pushnumber(T, 10);
        assertEquals(LUA_COSUS, lua_h.lua_costatus(L, T));
        assertEquals(LUA_YIELD, lua_h.lua_resume(T, L, 1));
        assertEquals(List.of(1, LUA_CORUN), seen);
        assertEquals(LUA_YIELD, lua_h.lua_status(T));
        assertEquals(LUA_COSUS, lua_h.lua_costatus(L, T));
        assertEquals(1, lua_h.lua_gettop(T));
        assertEquals(20, num(T, 1));
        // The yielded 20 is cleared so that only the 5 is handed over. The 5 becomes ask's result,
        // and the chunk returns 5 + 1 = 6.
        lua_h.lua_settop(T, 0);
        lua_h.lua_pushnumber(T, 5);
        assertEquals(LUA_OK, lua_h.lua_resume(T, L, 1));
        assertEquals(6, num(T, -1));
        lua_h.lua_settop(T, 0);
        assertEquals(LUA_COFIN, lua_h.lua_costatus(L, T));
        assertEquals(LUA_ERRRUN, lua_h.lua_resume(T, L, 0));
        assertEquals("cannot resume dead coroutine", str(T, -1));
        assertEquals(0, lua_h.lua_isyieldable(L));
        lua_h.lua_close(L);
    }

    /** A chunk that counts to three in a loop closed by JUMPBACK. */
    private static byte[] loop() {
        Chunk c = new Chunk();
        Chunk.Fn main = c.fn(null, 0, false);
        // Trace: pc 2 adds 1 to R0, pc 3-4 compare R0 with R1 (the AUX word 1 names R1), pc 5
        // jumps back, and pc 6 returns R0.
        main.ad(LOADN, 0, 0).ad(LOADN, 1, 3);
        int top = main.pc();
        main.abc(ADDK, 0, 0, main.kNum(1));
        int exit = main.pc();
        main.ad(JUMPIFEQ, 0, 0).word(1);
        // D = 2 - (5 + 1) = -4, so the jump lands on the ADDK at pc 2.
        main.ad(JUMPBACK, 0, top - (main.pc() + 1));
        // Patches the JUMPIFEQ to 6 - (3 + 1) = 2, so when R0 reaches 3 control goes to the RETURN
        // at pc 6.
        main.land(exit).abc(RETURN, 0, 2, 0);
        return c.build(main);
    }

    @Test
    void preemptionPausesALoopAtItsSafepoints() {
        MemorySegment L = newState();
        MemorySegment cb = lua_h.lua_callbacks(L);
        // Offset 8 is the interrupt slot of lua_Callbacks, right after userdata.
        cb.set(ValueLayout.ADDRESS, 8, luaujava_h.luaW_interrupt_preempt_handler$address());
        MemorySegment T = luaujava_h.luaW_newthread(L);
        assertEquals(0, Chunk.load(T, loop()));
        // The count includes the first resume. The backward jump is taken twice (at R0 = 1 and 2),
        // and each time the handler yields, which makes three resumes in all.
        int resumes = 1;
        while (lua_h.lua_resume(T, L, 0) == LUA_YIELD) {
            assertEquals(0, lua_h.lua_gettop(T));
            resumes++;
        }
        assertEquals(3, resumes);
        assertEquals(LUA_OK, lua_h.lua_status(T));
        assertEquals(3, num(T, -1));

        // the main thread cannot yield, so the handler leaves it alone
        assertEquals(0, Chunk.load(L, loop()));
        assertEquals(LUA_OK, lua_h.lua_pcall(L, 0, 1, 0));
        assertEquals(3, num(L, -1));

        // With the interrupt cleared and T reset, a fresh copy of the loop runs to the end in a
        // single resume.
        cb.set(ValueLayout.ADDRESS, 8, MemorySegment.NULL);
        luaujava_h.luaW_resetthread(T);
        assertEquals(0, Chunk.load(T, loop()));
        assertEquals(LUA_OK, lua_h.lua_resume(T, L, 0));
        lua_h.lua_close(L);
    }

    @Test
    void yieldThroughAProtectedCallAndItsContinuation() {
        MemorySegment L = newState();
        setGlobal(L, "inner", S -> {
            lua_h.lua_pushnumber(S, 1);
            return luaujava_h.luaW_yield(S, 1);
        });
        List<String> log = new ArrayList<>();
        // luaW_pcallyieldable returns LUA_YIELD when inner yielded. The function then returns -1,
        // and the continuation below runs on the next resume with the protected call's status.
        luaujava_h.luaW_pushcclosurek(L, function(S -> {
            luaujava_h.luaW_getfield(S, lua_h.LUA_GLOBALSINDEX(), cstr("inner"));
            int status = luaujava_h.luaW_pcallyieldable(S, 0, 1, 0);
            log.add("call " + status + " " + lua_h.lua_status(S));
            return status == LUA_YIELD ? -1 : 1;
        }), cstr("outer"), 0, continuation((S, status) -> {
            log.add("continued " + status + " " + str(S, -1));
            push(S, "after " + str(S, -1));
            return 1;
        }));
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("outer"));
        byte[] blob = callGlobal("outer");

        MemorySegment T = luaujava_h.luaW_newthread(L);
        assertEquals(0, Chunk.load(T, blob));
        assertEquals(LUA_YIELD, lua_h.lua_resume(T, L, 0));
        assertEquals(List.of("call 1 1"), log);
        // "value" becomes inner's result, so the continuation sees status 0 and "value" on top.
        push(T, "value");
        assertEquals(LUA_OK, lua_h.lua_resume(T, L, 1));
        assertEquals("after value", str(T, -1));
        assertEquals("continued 0 value", log.get(1));

        // an error raised where the callee yielded reaches the continuation
        MemorySegment U = luaujava_h.luaW_newthread(L);
        assertEquals(0, Chunk.load(U, blob));
        assertEquals(LUA_YIELD, lua_h.lua_resume(U, L, 0));
        push(U, "boom");
        // The error is raised at inner's yield point and caught by the protected call. The
        // continuation sees status 2 (LUA_ERRRUN) and the message, and the thread still ends with
        // LUA_OK. Entry 3 is the second run's log line, after its "call 1 1".
        assertEquals(LUA_OK, lua_h.lua_resumeerror(U, L));
        assertEquals("after boom", str(U, -1));
        assertEquals("continued 2 boom", log.get(3));

        // without a protected call the error ends the thread
        MemorySegment V = luaujava_h.luaW_newthread(L);
        assertEquals(0, Chunk.load(V, callGlobal("inner")));
        assertEquals(LUA_YIELD, lua_h.lua_resume(V, L, 0));
        push(V, "bang");
        assertEquals(LUA_ERRRUN, lua_h.lua_resumeerror(V, L));
        assertEquals("bang", str(V, -1));
        assertEquals(LUA_COERR, lua_h.lua_costatus(L, V));

        // a thread that ended with an error is refused; only the values given are dropped
        int top = lua_h.lua_gettop(V);
        push(V, "again");
        assertEquals(LUA_ERRRUN, lua_h.lua_resume(V, L, 1));
        assertEquals("cannot resume non-suspended coroutine", str(V, -1));
        // The stack keeps what it had plus the error message; the pushed "again" is not among it.
        assertEquals(top + 1, lua_h.lua_gettop(V));
        lua_h.lua_close(L);
    }

    @Test
    void handlersOfYieldableProtectedCallsAfterAResumeAndAReset() {
        MemorySegment L = newState();
        // inner yields no values. When it is resumed, its continuation pushes "late" and raises it
        // by returning LUAW_ERROR.
        luaujava_h.luaW_pushcclosurek(L, function(S -> luaujava_h.luaW_yield(S, 0)), cstr("inner"), 0,
                continuation((S, status) -> {
                    push(S, "late");
                    return LUAW_ERROR;
                }));
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("inner"));
        // a calls b and b calls inner, each in a yieldable protected call with a handler of its own
        List<String> log = new ArrayList<>();
        for (String[] names : new String[][] {{"b", "inner"}, {"a", "b"}}) {
            // Each handler prefixes the message with its caller's name. It is pushed below the
            // callee, which is why the errfunc index is -2.
            MemorySegment handler = function(S -> {
                push(S, names[0] + ": " + str(S, 1));
                return 1;
            });
            luaujava_h.luaW_pushcclosurek(L, function(S -> {
                luaujava_h.luaW_pushcclosurek(S, handler, cstr("handler"), 0, MemorySegment.NULL);
                luaujava_h.luaW_getfield(S, lua_h.LUA_GLOBALSINDEX(), cstr(names[1]));
                return luaujava_h.luaW_pcallyieldable(S, 0, 1, -2) == LUA_YIELD ? -1 : 1;
            }), cstr(names[0]), 0, continuation((S, status) -> {
                log.add(names[0] + " " + status + " " + str(S, -1));
                return 1;
            }));
            luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr(names[0]));
        }
        byte[] blob = callGlobal("a");
        MemorySegment T = luaujava_h.luaW_newthread(L);
        assertEquals(0, Chunk.load(T, blob));
        assertEquals(LUA_YIELD, lua_h.lua_resume(T, L, 0));
        // the error raised after the resume goes through the handler of the call that it ends
        assertEquals(LUA_OK, lua_h.lua_resume(T, L, 0));
        // b's protected call catches "late" and formats it through b's handler, and its
        // continuation logs status 2. b then returns normally, so a's continuation logs status 0
        // with the same text, after b's.
        assertEquals(List.of("b 2 b: late", "a 0 b: late"), log);

        // a thread reset while it waits in such a call keeps no handler
        MemorySegment U = luaujava_h.luaW_newthread(L);
        assertEquals(0, Chunk.load(U, blob));
        assertEquals(LUA_YIELD, lua_h.lua_resume(U, L, 0));
        luaujava_h.luaW_resetthread(U);
        // After the reset the stack is empty. The resume runs raise, and the message comes back as
        // plain "boom" with no handler prefix.
        pushFunction(U, "raise", 0, S -> {
            push(S, "boom");
            return LUAW_ERROR;
        });
        assertEquals(LUA_ERRRUN, lua_h.lua_resume(U, L, 0));
        assertEquals("boom", str(U, -1));
        lua_h.lua_close(L);
    }

    @Test
    void breaksAndYieldsThatCannotHappen() {
        MemorySegment L = newState();
        setGlobal(L, "yield", S -> {
            luaujava_h.luaW_yield(S, 0);
            // On a thread that cannot yield, luaW_yield leaves a non-OK status, and returning
            // LUAW_ERROR raises that pending error.
            return luaujava_h.luaW_getstatus(S) == LUA_OK ? -1 : LUAW_ERROR;
        });
        assertEquals(0, Chunk.load(L, callGlobal("yield")));
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 0, 0));
        assertEquals("attempt to yield across metamethod/C-call boundary", str(L, -1));

        // a break stops the thread where it is; a resume goes on from there
        List<Integer> statuses = new ArrayList<>();
        setGlobal(L, "stop", S -> luaujava_h.luaW_break(S));
        setGlobal(L, "nested", S -> {
            MemorySegment U = luaujava_h.luaW_newthread(S);
            pushFunction(U, "check", 0, V -> {
                // Records S's status as seen from U: S is running U, so it counts as normal. The
                // resume that follows then returns LUA_OK.
                statuses.add(lua_h.lua_costatus(V, S));
                return 0;
            });
            statuses.add(lua_h.lua_resume(U, S, 0));
            return 0;
        });
        Chunk c = new Chunk();
        Chunk.Fn main = c.fn(null, 0, false);
        int[] stop = main.kImport("stop");
        int[] nested = main.kImport("nested");
        // Calls stop, then nested, each with no arguments and no results (B = 1, C = 1), then
        // returns 9.
        main.ad(GETIMPORT, 0, stop[0]).word(stop[1]).abc(CALL, 0, 1, 1)
                .ad(GETIMPORT, 0, nested[0]).word(nested[1]).abc(CALL, 0, 1, 1)
                .ad(LOADN, 0, 9).abc(RETURN, 0, 2, 0);
        MemorySegment T = luaujava_h.luaW_newthread(L);
        assertEquals(0, c.load(T, main));
        assertEquals(LUA_BREAK, lua_h.lua_resume(T, L, 0));
        assertEquals(LUA_BREAK, lua_h.lua_status(T));
        assertEquals(LUA_CONOR, lua_h.lua_costatus(L, T));
        // Execution continues after stop's call, so nested runs, adding its two statuses, and the
        // chunk returns 9.
        assertEquals(LUA_OK, lua_h.lua_resume(T, L, 0));
        assertEquals(9, num(T, -1));
        assertEquals(List.of(LUA_CONOR, LUA_OK), statuses);

        // an error can be raised where the break stopped it
        MemorySegment U = luaujava_h.luaW_newthread(L);
        assertEquals(0, c.load(U, main));
        assertEquals(LUA_BREAK, lua_h.lua_resume(U, L, 0));
        push(U, "halt");
        assertEquals(LUA_ERRRUN, lua_h.lua_resumeerror(U, L));
        assertEquals("halt", str(U, -1));
        lua_h.lua_close(L);
    }
}

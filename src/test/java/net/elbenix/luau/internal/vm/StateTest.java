/*
 * Checks threads of one state: they share a main thread, move and copy values between stacks,
 * carry their own data pointer and can be reset. The second test frees a thread and a state and
 * makes new ones at the same addresses. It checks that the error status set on the old one does
 * not carry over.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import org.junit.jupiter.api.Test;

/** States and threads. */
class StateTest {

    @Test
    void threadsShareTheStateAndMoveValues() {
        MemorySegment L = newState();
        assertEquals(L.address(), lua_h.lua_mainthread(L).address());
        MemorySegment T = luaujava_h.luaW_newthread(L);
        // Creating a thread leaves the status at OK and pushes the thread onto L's stack.
        assertEquals(LUA_OK, luaujava_h.luaW_getstatus(L));
        assertEquals(LUA_TTHREAD, lua_h.lua_type(L, -1));
        assertEquals(T.address(), lua_h.lua_tothread(L, -1).address());
        assertEquals(L.address(), lua_h.lua_mainthread(T).address());

        lua_h.lua_pushnumber(L, 42);
        push(L, "x");
        // Moves the number and the string off L, leaving only the thread there.
        luaujava_h.lua_xmove(L, T, 2);
        assertEquals(1, lua_h.lua_gettop(L));
        assertEquals(2, lua_h.lua_gettop(T));
        assertEquals("x", str(T, -1));
        // xpush copies T's index 1 (42) onto L and leaves T with both of its values.
        luaujava_h.lua_xpush(T, L, 1);
        assertEquals(42, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        assertEquals(2, lua_h.lua_gettop(T));

        MemorySegment data = ARENA.allocate(8);
        lua_h.lua_setthreaddata(T, data);
        assertEquals(data.address(), lua_h.lua_getthreaddata(T).address());
        // Thread data is kept per thread, so setting it on T leaves L's pointer null.
        assertEquals(0, lua_h.lua_getthreaddata(L).address());

        assertEquals(0, lua_h.lua_isthreadreset(T));
        // Resetting empties T's stack.
        luaujava_h.luaW_resetthread(T);
        assertEquals(1, lua_h.lua_isthreadreset(T));
        assertEquals(0, lua_h.lua_gettop(T));
        lua_h.lua_close(L);
    }

    @Test
    void aNewStateOrThreadStartsAtOkWhateverWasAtItsAddress() {
        MemorySegment L = newState();
        MemorySegment T = luaujava_h.luaW_newthread(L);
        // argerror leaves ERRRUN as T's status, which luaW_getstatus reads back.
        luaujava_h.luaLW_argerror(T, 1, cstr("bad"));
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(T));
        lua_h.lua_settop(L, 0);
        lua_h.lua_gc(L, 2, 0); // LUA_GCCOLLECT: the thread is freed and its block taken again
        MemorySegment T2 = luaujava_h.luaW_newthread(L);
        // The new thread reuses the freed block yet starts at OK.
        assertEquals(T.address(), T2.address());
        assertEquals(LUA_OK, luaujava_h.luaW_getstatus(T2));

        luaujava_h.luaLW_argerror(L, 1, cstr("bad"));
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(L));
        lua_h.lua_close(L);
        MemorySegment L2 = newState();
        // Closing and reopening gives back the same address, and the new state again starts at OK.
        assertEquals(L.address(), L2.address());
        assertEquals(LUA_OK, luaujava_h.luaW_getstatus(L2));
        lua_h.lua_close(L2);
    }
}

/*
 * Checks references from the C API. A strong reference keeps its table alive through a full
 * collection, while a weak one reads nil once its table is unreachable. Released reference numbers
 * are handed out again.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import org.junit.jupiter.api.Test;

/** References. */
class ReferencesTest {

    private static final int LUA_GCCOLLECT = 2;

    @Test
    void strongReferencesPinAndWeakOnesLetGo() {
        MemorySegment L = newState();
        int registry = lua_h.LUA_REGISTRYINDEX();
        lua_h.lua_pushnil(L);
        assertEquals(0, lua_h.lua_ref(L, -1)); // LUA_REFNIL
        lua_h.lua_settop(L, 0);

        luaujava_h.luaW_createtable(L, 0, 0);
        int strong = lua_h.lua_ref(L, 1);
        // weakToStrong points at the same table as strong, so it survives the collection below
        // only because the strong reference pins that table.
        int weakToStrong = lua_h.lua_weakref(L, 1);
        luaujava_h.luaW_createtable(L, 0, 0);
        int weak = lua_h.lua_weakref(L, 2);
        assertTrue(strong > 0 && weak > 0);
        assertEquals(LUA_TTABLE, lua_h.lua_rawgeti(L, registry, strong));
        assertEquals(1, lua_h.lua_rawequal(L, 1, -1));
        assertEquals(LUA_TTABLE, lua_h.lua_getweakref(L, weak));
        assertEquals(1, lua_h.lua_rawequal(L, 2, -1));

        lua_h.lua_settop(L, 0);
        // Table 2 is now reachable only through weak, so the collection frees it.
        lua_h.lua_gc(L, LUA_GCCOLLECT, 0);
        assertEquals(LUA_TNIL, lua_h.lua_getweakref(L, weak));
        assertEquals(LUA_TTABLE, lua_h.lua_getweakref(L, weakToStrong));
        assertEquals(LUA_TTABLE, lua_h.lua_rawgeti(L, registry, strong));
        // The weak and the strong reference both yield the same table.
        assertEquals(1, lua_h.lua_rawequal(L, -1, -2));

        // released references give nil, and their numbers are used again
        assertEquals(1, lua_h.lua_unref(L, strong));
        assertEquals(LUA_TNIL, lua_h.lua_rawgeti(L, registry, strong));
        // Releasing the same number a second time returns 0, and the next lua_ref gets the freed
        // number back.
        assertEquals(0, lua_h.lua_unref(L, strong));
        push(L, "again");
        assertEquals(strong, lua_h.lua_ref(L, -1));
        assertEquals(1, lua_h.lua_weakunref(L, weakToStrong));
        assertEquals(LUA_TNIL, lua_h.lua_getweakref(L, weakToStrong));
        lua_h.lua_close(L);
    }
}

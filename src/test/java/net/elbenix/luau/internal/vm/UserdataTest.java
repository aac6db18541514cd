/*
 * Tests userdata through the bindings: tags on full and light userdata, metatables and names
 * registered per tag, zero-filled buffers, size limits, and destructors. Java callbacks become
 * native function pointers through upcall stubs. Tag destructors are registered on the state for a
 * tag, and per-object destructors are passed when the block is created. The last test checks that
 * both kinds run for collected objects at a full collection and for the remaining ones at close.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Userdata and buffers. */
class UserdataTest {

    /**
     * Java side of a per-tag destructor, which receives the state and the userdata block.
     */
    interface TagDestructor {
        void call(MemorySegment L, MemorySegment data);
    }

    /**
     * Java side of a per-object destructor, which receives only the block.
     */
    interface Destructor {
        void call(MemorySegment data);
    }

    /**
     * Binds d to the interface's call method and wraps it in a native stub with the matching
     * void(pointer, pointer) signature, allocated in ARENA.
     */
    static MemorySegment tagDestructor(TagDestructor d) {
        FunctionDescriptor fd = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS);
        return Linker.nativeLinker().upcallStub(lua_h.upcallHandle(TagDestructor.class, "call", fd).bindTo(d), fd, ARENA);
    }

    @Test
    void taggedUserdataMetatablesNamesAndBuffers() {
        MemorySegment L = newState();
        // Allocates a 16-byte block with tag 3, pushes it, and returns the block's address.
        MemorySegment u = luaujava_h.luaW_newuserdatatagged(L, 16, 3);
        assertEquals(LUA_TUSERDATA, lua_h.lua_type(L, 1));
        assertEquals(1, lua_h.lua_isuserdata(L, 1));
        assertEquals(3, lua_h.lua_userdatatag(L, 1));
        assertEquals(u.address(), lua_h.lua_touserdata(L, 1).address());
        assertEquals(u.address(), lua_h.lua_touserdatatagged(L, 1, 3).address());
        // Asking for the wrong tag gives NULL rather than the block.
        assertEquals(0, lua_h.lua_touserdatatagged(L, 1, 4).address());
        // For userdata, objlen is the block size in bytes.
        assertEquals(16, luaujava_h.luaW_objlen(L, 1));
        lua_h.lua_setuserdatatag(L, 1, 5);
        assertEquals(5, lua_h.lua_userdatatag(L, 1));
        // Index 2 holds no value, and a non-userdata reports tag -1.
        assertEquals(-1, lua_h.lua_userdatatag(L, 2));

        // a metatable for every userdata of tag 5, with its name in __type
        luaujava_h.luaW_createtable(L, 0, 1);
        // The name is taken from the metatable's __type field when the metatable is registered for
        // the tag.
        push(L, "Vec");
        luaujava_h.luaW_setfield(L, -2, cstr("__type"));
        // Pops the table and registers it for tag 5; the stack is back to the one userdata.
        lua_h.lua_setuserdatametatable(L, 5);
        assertEquals(1, lua_h.lua_gettop(L));
        assertEquals("Vec", lua_h.lua_getuserdataname(L, 5).getString(0));
        // Tag 6 has nothing registered, so its name is NULL.
        assertEquals(0, lua_h.lua_getuserdataname(L, 6).address());
        // A 4-byte block tagged 5 receives the registered metatable at creation.
        luaujava_h.luaW_newuserdatataggedwithmetatable(L, 4, 5);
        assertEquals(5, lua_h.lua_userdatatag(L, 2));
        assertEquals(1, lua_h.lua_getmetatable(L, 2));
        lua_h.lua_getuserdatametatable(L, 5);
        assertEquals(1, lua_h.lua_rawequal(L, -1, -2));
        // The first userdata was retagged to 5 after creation but still has no metatable, so the
        // tag alone does not attach one.
        assertEquals(0, lua_h.lua_getmetatable(L, 1));
        lua_h.lua_settop(L, 0);

        // light userdata carry a tag, and a tag a name
        MemorySegment p = ARENA.allocate(1);
        // A light userdata tagged 2, pushed at index 1 of the cleared stack.
        lua_h.lua_pushlightuserdatatagged(L, p, 2);
        assertEquals(2, lua_h.lua_lightuserdatatag(L, 1));
        assertEquals(LUA_TLIGHTUSERDATA, lua_h.lua_type(L, 1));
        // Light-userdata tags have their own names, unset until luaW_setlightuserdataname.
        assertEquals(0, lua_h.lua_getlightuserdataname(L, 2).address());
        luaujava_h.luaW_setlightuserdataname(L, 2, cstr("Handle"));
        assertEquals("Handle", lua_h.lua_getlightuserdataname(L, 2).getString(0));

        // buffers start zero-filled
        MemorySegment b = luaujava_h.luaW_newbuffer(L, 10).reinterpret(10);
        try (Arena a = Arena.ofConfined()) {
            MemorySegment len = a.allocate(ValueLayout.JAVA_INT);
            // tobuffer returns the same address and writes the length into len; the light userdata
            // at index 1 gives NULL.
            assertEquals(b.address(), lua_h.lua_tobuffer(L, 2, len).address());
            assertEquals(10, len.get(ValueLayout.JAVA_INT, 0));
            assertEquals(0, lua_h.lua_tobuffer(L, 1, len).address());
        }
        for (byte x : b.toArray(ValueLayout.JAVA_BYTE)) {
            assertEquals(0, x);
        }
        assertEquals(LUA_TBUFFER, lua_h.lua_type(L, 2));
        assertEquals("buffer", luaujava_h.luaLW_typename(L, 2).getString(0));

        // sizes past Luau's limits are refused, not wrapped
        assertEquals(0, luaujava_h.luaW_newbuffer(L, -1).address());
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(L));
        assertEquals("memory allocation error: block too big", str(L, -1));
        assertEquals(0, luaujava_h.luaW_newuserdatatagged(L, -1, 1).address());
        assertEquals("memory allocation error: block too big", str(L, -1));
        // Light userdata, buffer and the two error messages make four slots.
        assertEquals(4, lua_h.lua_gettop(L));
        lua_h.lua_close(L);
    }

    /**
     * Checks that tag and per-object destructors run for unreachable userdata at a full collection
     * and for the rest at close.
     */
    @Test
    void destructorsRunWhenCollectedOrAtClose() {
        MemorySegment L = newState();
        List<Long> perTag = new ArrayList<>();
        // Every userdata tagged 7 reports its block address to perTag when it is destroyed.
        lua_h.lua_setuserdatadtor(L, 7, tagDestructor((S, data) -> perTag.add(data.address())));
        List<Long> own = new ArrayList<>();
        FunctionDescriptor fd = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS);
        // A second stub with the one-pointer signature, passed to each luaW_newuserdatadtor call
        // below.
        MemorySegment dtor = Linker.nativeLinker().upcallStub(lua_h.upcallHandle(Destructor.class, "call", fd)
                .bindTo((Destructor) data -> own.add(data.address())), fd, ARENA);

        long dead = luaujava_h.luaW_newuserdatatagged(L, 8, 7).address();
        long kept = luaujava_h.luaW_newuserdatatagged(L, 8, 7).address();
        // Pops kept into the global kept, so it stays reachable through the collection.
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("kept"));
        long ownDead = luaujava_h.luaW_newuserdatadtor(L, 8, dtor).address();
        long ownKept = luaujava_h.luaW_newuserdatadtor(L, 8, dtor).address();
        // The two removes drop dead and then ownDead, leaving only ownKept on the stack.
        lua_h.lua_remove(L, 1);
        lua_h.lua_remove(L, 1);
        // Option 2 runs a full collection, which frees only the two unreachable blocks.
        lua_h.lua_gc(L, 2, 0);
        assertEquals(List.of(dead), perTag);
        assertEquals(List.of(ownDead), own);
        lua_h.lua_close(L);
        // close destroys the remaining objects, so each list gains its kept block after the
        // collected one.
        assertEquals(List.of(dead, kept), perTag);
        assertEquals(List.of(ownDead, ownKept), own);
    }
}

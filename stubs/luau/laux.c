/*
 * laux.c: a plain stand-in for the Luau VM's auxiliary library (the luaL_ functions that
 * luaujava calls), because no registry here serves Luau.
 */
#include "lstate.h"
#include "lualib.h"

void luaL_where(lua_State* L, int level)
{
    lua_Debug ar;
    if (lua_getinfo(L, level, "sl", &ar) && ar.currentline > 0)
        lua_pushfstringL(L, "%s:%d: ", ar.short_src, ar.currentline);
    else
        lua_pushlstring(L, "", 0);
}

l_noret luaL_errorL(lua_State* L, const char* fmt, ...)
{
    va_list argp;
    va_start(argp, fmt);
    luaL_where(L, 1);
    lua_pushvfstring(L, fmt, argp);
    va_end(argp);
    lua_concat(L, 2);
    lua_error(L);
}

/* the running function's name; a __namecall function runs for the method being called */
static const char* currfuncname(lua_State* L)
{
    lua_Debug ar;
    if (!lua_getinfo(L, 0, "n", &ar) || ar.name == NULL)
        return NULL;
    return strcmp(ar.name, "__namecall") == 0 ? lua_namecallatom(L, NULL) : ar.name;
}

/* what is "invalid" or "missing"; a function without a name is left out */
static l_noret argerror(lua_State* L, const char* what, int narg, const char* msg)
{
    const char* fname = currfuncname(L);
    if (fname)
        luaL_errorL(L, "%s argument #%d to '%s' (%s)", what, narg, fname, msg);
    luaL_errorL(L, "%s argument #%d (%s)", what, narg, msg);
}

l_noret luaL_argerrorL(lua_State* L, int narg, const char* extramsg)
{
    argerror(L, "invalid", narg, extramsg);
}

l_noret luaL_typeerrorL(lua_State* L, int narg, const char* tname)
{
    TValue* o = luaA_toobject(L, narg);
    if (o == luaO_nilobject)
        argerror(L, "missing", narg, lua_pushfstringL(L, "%s expected", tname));
    argerror(L, "invalid", narg, lua_pushfstringL(L, "%s expected, got %s", tname, luaT_objtypename(L, o)));
}

const char* luaL_typename(lua_State* L, int idx)
{
    return lua_typename(L, lua_type(L, idx));
}

int luaL_newmetatable(lua_State* L, const char* tname)
{
    if (luaL_getmetatable(L, tname) != LUA_TNIL)
        return 0;
    lua_pop(L, 1);
    lua_newtable(L);
    lua_pushvalue(L, -1);
    lua_setfield(L, LUA_REGISTRYINDEX, tname);
    return 1;
}

/* calls the metamethod event of the value at obj with it, leaving the result on top */
static int callmeta(lua_State* L, int obj, const char* event)
{
    obj = lua_absindex(L, obj);
    if (!lua_getmetatable(L, obj))
        return 0;
    if (lua_rawgetfield(L, -1, event) == LUA_TNIL)
    {
        lua_pop(L, 2);
        return 0;
    }
    lua_remove(L, -2);
    lua_pushvalue(L, obj);
    lua_call(L, 1, 1);
    return 1;
}

const char* luaL_tolstring(lua_State* L, int idx, size_t* len)
{
    if (callmeta(L, idx, "__tostring"))
    {
        if (!lua_isstring(L, -1))
            luaL_errorL(L, "'__tostring' must return a string");
        return lua_tolstring(L, -1, len);
    }
    switch (lua_type(L, idx))
    {
    case LUA_TNIL:
        lua_pushlstring(L, "nil", 3);
        break;
    case LUA_TBOOLEAN:
        lua_pushstring(L, lua_toboolean(L, idx) ? "true" : "false");
        break;
    case LUA_TNUMBER:
    case LUA_TINTEGER:
    case LUA_TSTRING:
        lua_pushvalue(L, idx);
        break;
    case LUA_TVECTOR:
    {
        const float* v = lua_tovector(L, idx);
        for (int i = 0; i < LUA_VECTOR_SIZE; i++)
        {
            lua_pushnumber(L, v[i]);
            if (i > 0)
            {
                lua_pushlstring(L, ", ", 2);
                lua_insert(L, -2);
            }
        }
        lua_concat(L, 2 * LUA_VECTOR_SIZE - 1);
        break;
    }
    default:
    {
        uintptr_t p = lua_encodepointer(L, (uintptr_t)lua_topointer(L, idx));
        lua_pushfstringL(L, "%s: 0x%016llx", luaL_typename(L, idx), (unsigned long long)p);
        break;
    }
    }
    return lua_tolstring(L, -1, len);
}

const char* luaL_findtable(lua_State* L, int idx, const char* fname, int szhint)
{
    const char* e;
    lua_pushvalue(L, idx);
    do
    {
        e = strchr(fname, '.');
        if (e == NULL)
            e = fname + strlen(fname);
        lua_pushlstring(L, fname, e - fname);
        lua_rawget(L, -2);
        if (lua_isnil(L, -1))
        {
            /* no such field: a new table goes there */
            lua_pop(L, 1);
            lua_createtable(L, 0, (*e == '.' ? 1 : szhint));
            lua_pushlstring(L, fname, e - fname);
            lua_pushvalue(L, -2);
            lua_settable(L, -4);
        }
        else if (!lua_istable(L, -1))
        {
            /* a field that is not a table: its name is returned */
            lua_pop(L, 2);
            return fname;
        }
        lua_remove(L, -2);
        fname = e + 1;
    } while (*e == '.');
    return NULL;
}

int luaL_checkboolean(lua_State* L, int narg)
{
    if (lua_type(L, narg) != LUA_TBOOLEAN)
        luaL_typeerrorL(L, narg, "boolean");
    return lua_toboolean(L, narg);
}

void* luaL_checkudata(lua_State* L, int ud, const char* tname)
{
    void* p = lua_type(L, ud) == LUA_TUSERDATA ? lua_touserdata(L, ud) : NULL;
    if (p != NULL && lua_getmetatable(L, ud))
    {
        luaL_getmetatable(L, tname);
        int same = lua_rawequal(L, -1, -2);
        lua_pop(L, 2);
        if (same)
            return p;
    }
    luaL_typeerrorL(L, ud, tname);
    return NULL;
}

void* luaL_checkudatatagged(lua_State* L, int ud, int tag)
{
    void* p = lua_touserdatatagged(L, ud, tag);
    if (p == NULL)
    {
        const char* name = lua_getuserdataname(L, tag);
        luaL_typeerrorL(L, ud, name ? name : "userdata");
    }
    return p;
}

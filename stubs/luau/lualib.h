/*
 * lualib.h: a plain stand-in for the Luau VM's auxiliary library header, because no registry here
 * serves Luau. It declares the luaL_ functions that luaujava calls, with Luau's names and
 * signatures. A build against the real Luau VM uses Luau's lualib.h instead.
 */
#pragma once

#include "lua.h"

#define l_noret void

LUALIB_API l_noret luaL_errorL(lua_State* L, const char* fmt, ...);
LUALIB_API void luaL_where(lua_State* L, int lvl);
LUALIB_API l_noret luaL_typeerrorL(lua_State* L, int narg, const char* tname);
LUALIB_API l_noret luaL_argerrorL(lua_State* L, int narg, const char* extramsg);

LUALIB_API int luaL_newmetatable(lua_State* L, const char* tname);
LUALIB_API const char* luaL_tolstring(lua_State* L, int idx, size_t* len);
LUALIB_API const char* luaL_findtable(lua_State* L, int idx, const char* fname, int szhint);
LUALIB_API const char* luaL_typename(lua_State* L, int idx);
LUALIB_API int luaL_checkboolean(lua_State* L, int narg);
LUALIB_API void* luaL_checkudata(lua_State* L, int ud, const char* tname);
LUALIB_API void* luaL_checkudatatagged(lua_State* L, int ud, int tag);

#define luaL_getmetatable(L, n) (lua_getfield(L, LUA_REGISTRYINDEX, (n)))

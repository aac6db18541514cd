/*
 * luacodegen.h: a plain stand-in for the Luau VM's native code generator interface, because no
 * registry here serves Luau. The stand-in has no machine code generator: compiling a function
 * reports what the function allows, with Luau's result codes.
 */
#pragma once

#include "lua.h"

enum luau_CodeGenResult
{
    LUAU_CODEGEN_SUCCESS = 0,
    LUAU_CODEGEN_NOTHINGTOCOMPILE = 1,
    LUAU_CODEGEN_NOTNATIVEMODULE = 2,
};

/* compiles the function at idx natively: 1 for a C function, 2 when no proto is marked native */
LUA_API int luau_codegen_compile(lua_State* L, int idx);

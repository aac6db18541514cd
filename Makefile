# Builds the native library libluaujava.so: the glue (src/main/c) and the stand-in Luau VM (stubs/luau).
CC ?= cc
OUT ?= target/native
CFLAGS ?= -O2 -g
SRCS := $(wildcard src/main/c/*.c) $(wildcard stubs/luau/*.c)
HDRS := $(wildcard src/main/c/*.h) $(wildcard stubs/luau/*.h)

$(OUT)/libluaujava.so: $(SRCS) $(HDRS)
	mkdir -p $(OUT)
	$(CC) -std=c11 -D_GNU_SOURCE -Wall -fPIC -shared $(CFLAGS) -Isrc/main/c -Istubs/luau -o $@ $(SRCS) -lm

.PHONY: clean
clean:
	rm -f $(OUT)/libluaujava.so

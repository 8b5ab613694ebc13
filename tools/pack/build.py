#!/usr/bin/env python3
"""Builds the game's resource pack from the plain sources beside this file.

    python3 tools/pack/build.py [OUTDIR]      (OUTDIR defaults to src/main/resources)

Writes OUTDIR/header and the data files /r0 (blocks 0-109), /r1 (110-270), /r2 (271-466), in the
formats GameClient reads (static initializer, initResources, loadUpTo, storeEntry, readFont):
  header: int blockCount, int pageCount, u8 1, u8 7 (state variable 0 = language, 7 values);
          per block u8 flags [u8 type] [u8 1, u8 0 (shape: variable 0)]; u16 files,
          per file UTF name + int pages.
  data file: per page int length + bytes.
Sources (UTF-8 text; lines starting with // are comments):
  font.txt       the glyphs of blocks 110 and 111 (format in its head).
  text/LANG.txt  "ID text" per line, for LANG in en fr it de es pt nl: a type-5 block with one
                 page per language (\\n in a text is a line break). text/common.txt: the same,
                 one page for every language. Ids 112-270 with no text are empty type-0 blocks.
  images.txt     "ID[-ID] WxH op; op; ..." makes a PNG (type 1). Ops, colours RRGGBB or
                 AARRGGBB: fill C | rect X Y W H C | box X Y W H C (1 px outline) |
                 tri DIR X Y W H C (DIR u d l r) | text CX Y C SCALE words (centred on CX) |
                 bits X Y C HEX... (columns, bit 0 on top). Ids 0-109 not listed: 1x1 blank.
  data.txt       "ID[-ID] bytes" raw type-0 blocks: hex pairs, XX*N repeats XX N times.
  gameplay/images.txt, gameplay/data.txt  the game board's sprites and blocks, same formats,
                 read after the two above (a later line wins).
                 271-276 readTrack: u32 little-endian N, then if N > 1 N + N big-endian int32.
                 277-382 readBuffer: u8 C, 2C bytes, u16 little-endian E, 2E bytes.
                 383-408 readAltEntry, 409-434 readEntry: raw bytes (maze halves).
                 435-466 the 32 sound tracks (MIDI files).
  files/         copied as they are into OUTDIR (other plain or binary files of the jar).
"""
import os
import shutil
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LANGS = ["en", "fr", "it", "de", "es", "pt", "nl"]
BLOCKS = 467
FILES = [("/r0", 0, 110), ("/r1", 110, 271), ("/r2", 271, BLOCKS)]
ACCENTS = {  # two rows each, per column: bit 0 = upper row
    "acute": [0, 0, 2, 1, 0], "grave": [0, 1, 2, 0, 0], "circ": [0, 2, 1, 2, 0],
    "uml": [0, 1, 0, 1, 0], "tilde": [2, 1, 1, 2, 1],
}


def lines(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.strip() and not line.startswith("//"):
                yield line


def char(token):
    return chr(int(token[2:], 16)) if token.startswith("U+") else token


def ids(token):
    a, _, b = token.partition("-")
    return range(int(a), int(b or a) + 1)


def read_font():
    """char -> list of 5 columns of 10 bits (bit 0 = top row of the cell)."""
    glyphs = {}
    for line in lines("font.txt"):
        t = line.split(" ")
        c = char(t[0])
        if len(t) == 3:
            cols = list(glyphs[char(t[1])])
            shift = 2 if char(t[1]).islower() or t[1].startswith("U+") else 0
            if t[2] == "cedilla":
                cols[2] |= 1 << 9
                cols[3] |= 1 << 9
            else:
                cols = [v | a << shift for v, a in zip(cols, ACCENTS[t[2]])]
        else:
            cols = [int(v, 16) << 2 for v in t[1:6]]
        glyphs[c] = cols
    glyphs[" "] = []
    return glyphs


def trim(cols):
    while cols and not cols[0]:
        cols = cols[1:]
    while cols and not cols[-1]:
        cols = cols[:-1]
    return cols


def font_block(glyphs):
    """readFont: short count, count chars, 5 descriptor bytes each, then the pixels."""
    chars = sorted(glyphs)
    chars.insert(0, "\n")
    out = struct.pack(">h", len(chars)) + b"".join(struct.pack(">H", ord(c)) for c in chars)
    pixels = b""
    for c in chars:
        cols = [] if c == "\n" else trim(glyphs[c])
        w, h = len(cols), (10 if cols else 0)
        # width, height, y offset, padding, extra: advance = width + padding + extra
        adv = 0 if c == "\n" else (3 if c == " " else 1)
        out += bytes([w, h, 0, adv if w else 0, 0 if w else adv])
        pixels += bytes(255 if cols[x] >> y & 1 else 0 for y in range(h) for x in range(w))
    return out + pixels


def color(s):
    v = int(s, 16)
    return v if len(s) == 8 else v | 0xFF000000


def png(w, h, ops, glyphs):
    px = [[0] * w for _ in range(h)]

    def put(x, y, c):
        if 0 <= x < w and 0 <= y < h:
            px[y][x] = c

    def rect(x, y, rw, rh, c):
        for j in range(y, y + rh):
            for i in range(x, x + rw):
                put(i, j, c)

    for op in ops:
        t = op.split()
        if not t:
            continue
        k, a = t[0], t[1:]
        if k == "fill":
            rect(0, 0, w, h, color(a[0]))
        elif k == "rect":
            rect(*[int(v) for v in a[:4]], color(a[4]))
        elif k == "box":
            x, y, bw, bh = [int(v) for v in a[:4]]
            c = color(a[4])
            rect(x, y, bw, 1, c), rect(x, y + bh - 1, bw, 1, c)
            rect(x, y, 1, bh, c), rect(x + bw - 1, y, 1, bh, c)
        elif k == "tri":
            x, y, tw, th = [int(v) for v in a[1:5]]
            c = color(a[5])
            for j in range(th):
                for i in range(tw):
                    u, v = (i + 0.5) / tw, (j + 0.5) / th
                    if {"r": abs(v - 0.5) <= (1 - u) / 2, "l": abs(v - 0.5) <= u / 2,
                            "d": abs(u - 0.5) <= (1 - v) / 2, "u": abs(u - 0.5) <= v / 2}[a[0]]:
                        put(x + i, y + j, c)
        elif k == "text":
            cx, y, c, s = int(a[0]), int(a[1]), color(a[2]), int(a[3])
            cols = []
            for ch in " ".join(a[4:]):
                cols += trim(glyphs[ch]) + [0] if ch != " " else [0, 0, 0]
            x = cx - len(cols) * s // 2
            for i, col in enumerate(cols):
                for j in range(10):
                    if col >> j & 1:
                        rect(x + i * s, y + j * s, s, s, c)
        elif k == "bits":
            x, y, c = int(a[0]), int(a[1]), color(a[2])
            for i, col in enumerate(a[3:]):
                for j in range(8):
                    if int(col, 16) >> j & 1:
                        put(x + i, y + j, c)
        else:
            raise ValueError("unknown image op " + k)
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", (c & 0xFFFFFF) << 8 | c >> 24)
                                    for c in row) for row in px)

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(
            ">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def data_bytes(tokens):
    out = b""
    for t in tokens:
        v, _, n = t.partition("*")
        out += bytes([int(v, 16)]) * int(n or 1)
    return out


def build(outdir):
    glyphs = read_font()
    blocks = {}  # id -> (type, [page bytes]); 1 page, or 7 pages (one per language)
    for i in range(110):
        blocks[i] = (1, [png(1, 1, [], glyphs)])
    for line in list(lines("images.txt")) + list(lines("gameplay/images.txt")):
        head, _, rest = line.partition(" ")
        size, _, ops = rest.partition(" ")
        w, h = [int(v) for v in size.split("x")]
        image = png(w, h, ops.split(";"), glyphs)
        for i in ids(head):
            blocks[i] = (1, [image])
    font = font_block(glyphs)
    blocks[110] = blocks[111] = (0, [font])

    def texts(name):
        table = {}
        for line in lines("text/%s.txt" % name):
            i, _, s = line.partition(" ")
            s = s.replace("\\n", "\n")
            bad = set(s) - set(glyphs) - {"\n"}
            if bad:
                raise ValueError("%s %s: no glyph for %r" % (name, i, "".join(sorted(bad))))
            table[int(i)] = s.encode("utf-8")
        return table
    tables = [texts(lang) for lang in LANGS]
    for i in tables[0]:
        blocks[i] = (5, [t[i] for t in tables])
    for i, s in texts("common").items():
        blocks[i] = (5, [s])
    for line in list(lines("data.txt")) + list(lines("gameplay/data.txt")):
        t = line.split()
        for i in ids(t[0]):
            blocks[i] = (0, [data_bytes(t[1:])])

    header = b""
    pages = [[] for _ in FILES]
    for i in range(BLOCKS):
        kind, data = blocks.get(i, (0, [b""]))
        header += bytes([1, kind]) if len(data) == 1 else bytes([7, kind, 1, 0])
        f = [n for n, (_, a, b) in enumerate(FILES) if a <= i < b][0]
        pages[f] += data
    count = sum(len(p) for p in pages)
    header = struct.pack(">iiBB", BLOCKS, count, 1, len(LANGS)) + header
    header += struct.pack(">H", len(FILES))
    for (name, _, _), p in zip(FILES, pages):
        n = name.encode("utf-8")
        header += struct.pack(">H", len(n)) + n + struct.pack(">i", len(p))
        with open(os.path.join(outdir, name[1:]), "wb") as f:
            f.write(b"".join(struct.pack(">i", len(d)) + d for d in p))
    with open(os.path.join(outdir, "header"), "wb") as f:
        f.write(header)
    extra = os.path.join(HERE, "files")
    if os.path.isdir(extra):
        for name in os.listdir(extra):
            shutil.copy(os.path.join(extra, name), os.path.join(outdir, name))
    print("%d blocks, %d pages" % (BLOCKS, count))


if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "..", "src", "main",
                                                             "resources")
    os.makedirs(out, exist_ok=True)
    build(out)

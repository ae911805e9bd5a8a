# Writes the resource packs the game opens into src/main/resources:
#   /s0 splash, /g0 /g1 /g2 sprite sheets, /i0 icons, /a0../a7 gallery art, /d0 level tables,
#   /t0 text (from strings.txt), /d7 push puzzles, /d9 level layouts, /c1../c8 chapter packs,
#   /sd sounds (silent WAV and MIDI clips).
# All art is placeholder: plain coloured rectangles. Sounds are silent.
# Usage (from the repo root): python3 src/main/packs/make_packs.py [strings.txt]
# Standard library only; the output is the same bytes on every run.

import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')

# Pack: u16 LE count, count u32 LE offsets from the end of the table, then the data.
# N entries need count N+1; an empty entry reads as null.
def pack(name, entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    data = struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data + b''.join(entries))

# Sprite sheet in Font.load's layout. frames: list of frames, a frame is a list of
# rectangles (w, h, dx, dy) from the frame origin; anims: list of [(frame, ticks)].
# modules: modules to put first (paintModule addresses them by index).
def sheet(colors, frames, anims=None, modules=None):
    mods = list(modules or [])
    out = struct.pack('<B', len(colors)) + b''.join(struct.pack('<I', c) for c in colors)
    fdata = b''
    for fr in frames:
        fdata += struct.pack('<B', len(fr))
        for (w, h, dx, dy) in fr:
            if (w, h) not in mods:
                mods.append((w, h))
            fdata += struct.pack('<Hbb', mods.index((w, h)), dx, dy)
    out += struct.pack('<H', len(mods)) + b''.join(struct.pack('<BB', w, h) for (w, h) in mods)
    out += struct.pack('<H', len(frames)) + fdata
    anims = anims if anims is not None else [[(0, 1)]]
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<B', len(a)) + b''.join(struct.pack('<HB', f, t) for (f, t) in a)
    return out

def box(w, h):                  # filled, centred on the origin
    return [(w, h, -(w // 2), -(h // 2))]

def outline(w, h, x=None, y=None):   # 1-px frame, centred unless x, y given
    x = -(w // 2) if x is None else x
    y = -(h // 2) if y is None else y
    return [(w, 1, x, y), (w, 1, x, y + h - 1), (1, h - 2, x, y + 1), (1, h - 2, x + w - 1, y + 1)]

def frames_n(n, special):       # n frames, blank unless given in special
    return [special.get(i, []) for i in range(n)]

BLANK = sheet([0x808080], [box(8, 8)])          # sheets no code draws
FULL = [(128, 160, 0, 0)]                       # full-screen backdrop at 0,0
GEMS = [0xE02020, 0x20C030, 0x2060F0, 0xE0D020, 0xB030D0, 0x20D0D0]  # tile types 0..5
FADE = [(0, 1), (1, 2), (2, 2), (3, 2)]

# ---- sheets -----------------------------------------------------------------------------------
def splash():
    return sheet([0x3060C0], [box(16, 16), box(32, 32), box(48, 48), box(64, 64)],
                 [[(0, 4), (1, 4), (2, 4), (3, 8)]])            # anim 0 ends after 20 ticks

def popup_tiles():              # sheet 6: popup frame tiles, all drawn at x = 64
    bar = lambda h: [(128, h, -64, 0)]
    return sheet([0x5068A0], frames_n(41, {
        9: bar(20), 10: bar(20), 11: bar(6), 12: bar(2), 13: bar(2), 14: bar(16), 15: bar(16),
        40: bar(2), 16: [(3, 10, -64, 0)], 18: [(3, 10, -64, 0)], 17: [(3, 10, 61, 0)],
        19: [(3, 10, 61, 0)], 5: [(8, 6, -62, 72)], 7: [(8, 6, -62, 72)], 8: [(8, 6, 54, 72)]}))

def menu_rows():                # sheet 9: row marks 0-3, 6; soft-key marks 4, 5; >= 4 modules
    # Drawn at (64, row top + 6); rows are 15 px apart. Plain rows (1-3) fill the row's 13 px
    # under its label, so labels drawn again on a menu that scrolled hide the old ones. The
    # selected row (0, 6; drawn over the plain one) is 2 px wider each side and 1 px taller
    # above and below, with arrow marks (x 3-6, 121-124) pointing at it from both ends. Font
    # draws a frame in one colour: dark, so red and white labels read on it.
    row = [(108, 13, -54, -6)]
    arrows = [(1, 9 - 2 * i, dx, i - 4) for i in range(4) for dx in (i - 61, 60 - i)]
    sel = [(112, 15, -56, -7)] + arrows
    return sheet([0x0C3840], [sel, row, row, row, [(8, 5, -4, -7)], [(6, 5, -3, -7)], sel])

def gallery(color, n):          # pictures drawn centred
    return sheet([color], [box(48, 40)] * n)

def chapter(i):
    c = CHAPTERS[i]
    return [sheet([c], [[(16, 16, 0, 0)]]),                              # 0: cell tile
            sheet([c | 0x404040], [[(40, 56, -20, -56)]]),               # 1: portrait, bottom-centre
            sheet([c], [[(16, 16, 0, 0)], FULL, [(64, 16, -32, 0)]])]    # 2: 1 backdrop, 2 banner

CHAPTERS = [0x102040, 0x103020, 0x301020, 0x302810, 0x201030, 0x103030, 0x282828, 0x301818]

def pack_a():                   # /g0: entry i -> sprites[i]; 4 = picture tiles (64 modules)
    e = [b''] * 16
    e[0] = sheet([0x101828], [FULL])
    e[1] = sheet([0x182030], [FULL])
    e[4] = sheet([0x406080], [[(16, 16, 0, 0)]], modules=[(16, 16)] * 64)
    e[6] = popup_tiles()
    e[9] = menu_rows()
    e[10] = sheet([0x60C060], [outline(82, 12, -30, -4), [(80, 10, 0, 0)]])   # level bar: 0 frame, 1 fill
    e[11] = sheet([0x5068A0], frames_n(6, {0: box(4, 4), 1: box(6, 6), 2: box(8, 8),
                                           3: box(6, 6), 4: box(8, 4)}),
                  [[(0, 2), (1, 2), (2, 2), (3, 2)]] * 5)
    e[12] = sheet([0xE0C040], frames_n(20, {0: box(6, 6), 1: box(8, 8), 19: box(20, 8)}),
                  [[(19, 1)], [(19, 1)], [(0, 2), (1, 2)]])
    e[13] = sheet([0xFFFFA0, 0xA0E0FF], [box(4, 4), box(6, 6), box(2, 2)],
                  [[(0, 2), (1, 2), (2, 2)]] * 3)
    e[14] = sheet(GEMS, [outline(16, 16), outline(20, 20), outline(24, 24)],
                  [[(0, 2), (1, 2), (2, 2)], [(2, 2), (1, 2), (0, 2)]])
    return e

def pack_b():                   # /g2: entry i -> sprites[17 + i]
    e = [BLANK] * 24
    grow = [outline(8, 8), outline(12, 12), outline(16, 16)]
    e[17 - 17] = sheet([0xFFFFFF], grow, [[(0, 2), (1, 2), (2, 2)]] * 4)
    e[18 - 17] = sheet([0xFFE060], grow, [[(0, 2), (1, 2), (2, 2)]])
    e[19 - 17] = sheet([0xFFFFFF], [outline(64, 64), outline(96, 96), outline(124, 124)],
                       [[(0, 2), (1, 2), (2, 2)]])
    e[20 - 17] = sheet([0xA0C0FF], [box(4, 16), box(2, 16)], [[(0, 2), (1, 2)]])
    e[27 - 17] = gallery(0x6080A0, 16)
    e[28 - 17] = sheet([0xC0A040], [box(16, 16) if i % 2 == 0 else box(14, 14) for i in range(67)],
                       [[(2 * a, 4), (2 * a + 1, 4)] for a in range(5)])
    e[29 - 17] = gallery(0x80A060, 8)
    e[30 - 17] = sheet([0xFFFFFF], frames_n(10, {0: [(4, 4, 6, 6)], 1: [(8, 8, 4, 4)],
                                                 2: [(12, 12, 2, 2)], 9: outline(16, 16, 0, 0)}),
                       [[(0, 2), (1, 2), (2, 2)]] * 4)
    for t in range(6):          # gems: frame 0 the gem, anim 0 it fading away
        e[32 + t - 17] = sheet([GEMS[t]], [box(14, 14), box(10, 10), box(6, 6), box(2, 2)], [FADE])
    return e

# ---- levels -----------------------------------------------------------------------------------
def board(w, h, seed):          # colours 0..5, no line of 3, at least one swap that makes one
    while True:
        s, g = seed, [[0] * w for _ in range(h)]
        for y in range(h):
            for x in range(w):
                s = (s * 1103515245 + 12345) & 0x7FFFFFFF
                c = (s >> 16) % 6
                while (x >= 2 and g[y][x - 1] == c == g[y][x - 2]) or \
                      (y >= 2 and g[y - 1][x] == c == g[y - 2][x]):
                    c = (c + 1) % 6
                g[y][x] = c
        if has_move(g, w, h):
            return bytes(c for row in g for c in row)
        seed += 1000

def has_line(g, w, h):
    return any(x >= 2 and g[y][x] == g[y][x - 1] == g[y][x - 2] or
               y >= 2 and g[y][x] == g[y - 1][x] == g[y - 2][x]
               for y in range(h) for x in range(w))

def has_move(g, w, h):
    for y in range(h):
        for x in range(w):
            for (x2, y2) in ((x + 1, y), (x, y + 1)):
                if x2 < w and y2 < h:
                    g[y][x], g[y2][x2] = g[y2][x2], g[y][x]
                    ok = has_line(g, w, h)
                    g[y][x], g[y2][x2] = g[y2][x2], g[y][x]
                    if ok:
                        return True
    return False

# Level 1 is laid by hand for its tutorial (GameCanvas.tutorialCells): the gem at column 5, row 2
# swapped left makes a line in column 4, and only that column falls and takes new gems. Then the
# gem at column 1, row 5 swapped left makes a line in row 5 (columns 1-3), out of the refill's
# reach whatever colours come in. It is board(8, 8, 1) with the gem at column 0, row 5 made
# like those at columns 2 and 3. Bytes are tile keys (GameLogic.keyToTileType).
LEVEL1 = bytes([2, 4, 3, 1, 1, 5, 0, 3,
                0, 0, 1, 5, 0, 0, 5, 5,
                3, 3, 4, 0, 2, 4, 5, 3,
                3, 0, 3, 5, 4, 2, 2, 5,
                2, 4, 5, 5, 4, 1, 3, 0,
                3, 2, 3, 3, 1, 2, 3, 5,
                3, 0, 3, 2, 4, 5, 0, 4,
                0, 1, 5, 1, 1, 2, 1, 0])

LEVELS = 56                     # 8 chapters of 7; tables are read at [level + 1]
def target(i):                  # score points; a line of 3 scores 30
    return 150 + 25 * (i % 7 + i // 7)
TIME = 180                      # seconds

def level_tables():
    t = [target(max(i - 1, 0)) for i in range(LEVELS + 1)]
    return (b''.join(struct.pack('<i', v) for v in t),
            b''.join(struct.pack('<i', TIME) for _ in t))

# ---- text -------------------------------------------------------------------------------------
def text_bank(path):            # UTF-8 strings, each ended by a 0 byte; ids not listed are empty
    bank = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\r\n')
            if '\t' in line:
                k, v = line.split('\t', 1)
                bank[int(k)] = v.replace('\\n', '\n')
    return b''.join(bank.get(i, '').encode('utf-8') + b'\0' for i in range(max(bank) + 1))

# ---- sound ------------------------------------------------------------------------------------
def wav():                      # 8 kHz 8-bit mono, 10 ms of silence
    data = b'\x80' * 80
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body

def midi():                     # format 0, one track: tempo, one bar of nothing, end of track
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

# ---- write ------------------------------------------------------------------------------------
def main():
    strings = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, 'strings.txt')
    os.makedirs(OUT, exist_ok=True)
    pack('s0', [splash()])
    pack('g0', pack_a())
    pack('g1', [sheet([0x404040], [box(64, 48)])])
    pack('g2', pack_b())
    pack('i0', [sheet([0xE0E080], [box(10, 10)] * 16)])
    for p in range(8):
        pack('a%d' % p, [sheet([CHAPTERS[p] | 0x606060], [box(64, 48)])])
    targets, times = level_tables()
    pack('d0', [b''] * 6 + [b'', targets, times, b'\0' * 362,
                            sheet([0xA0B0E0], [[(120, 1, -60, 0)]])])   # frame lines of plain frames
    pack('t0', [text_bank(strings), b''])
    pack('d7', [bytes([7, 7]) + board(7, 7, 5000 + k) for k in range(14)])
    pack('d9', [bytes([8, 8]) + (LEVEL1 if k == 0 else board(8, 8, 1 + k)) for k in range(LEVELS)])
    for c in range(8):
        pack('c%d' % (c + 1), chapter(c))
    pack('sd', [midi() if 4 <= k <= 10 else wav() for k in range(28)])

main()

#!/usr/bin/env python3
# make_resources.py - writes the data files that GameCanvas reads from the jar root into
# src/main/resources/:
#   i        3 sound-entry types, 491 shorts (key tables, string check, frame groups, sprite map,
#            sound table, menus and menu items), 10 ints (offsets into l and s, sound lengths)
#   l        the 96 labels, each a writeUTF string
#   p        one palette of flat colours (RGB565; entry 0 is transparent)
#   g0       every frame: blank placeholder art, flat colours, with the sizes the layout uses
#   g1..g10  empty groups (all frames live in g0)
#   b0       35 levels of 13 shorts, then 319 ints of per-stage parameters (7 x 12 + banner list)
#   s        one short MIDI tune (sound entry 0)
# The byte layouts are described in the project notes (resources.md). Run: python3 tools/make_resources.py
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


# ---------------------------------------------------------------- palette "p"
COLOURS = [
    0xC09050,  # 1 panel (mid tone: brown and pale yellow menu text both read on it)
    0x604020,  # 2 dark brown: borders, strips, digit boxes
    0xE02020, 0x20B020, 0x2050E0, 0xF0D000, 0xA030C0, 0xF08010, 0x20C0C0,  # 3-9 gems 0-6
    0xFFFFFF, 0x909090, 0x202020,  # 10-12 special gems 7-9 (10 is also white)
    0xE8E0C8, 0x90C8F0, 0x5080C0, 0x284890,  # 13-16 cell: cleared, marked, 2 hits, 3 hits
    0x3050A0, 0x9A6030, 0x708090,  # 17 runner, 18-19 falling pieces
    0x789848, 0xFFFF40, 0x40C040,  # 20 track and ground, 21 cursor and marker, 22 time bar
]
BORDER, WHITE, CELL, RUNNER, GROUND, YELLOW, GREEN = 2, 10, 13, 17, 20, 21, 22


def rgb565(c):
    return ((c >> 19) & 31) << 11 | ((c >> 10) & 63) << 5 | ((c >> 3) & 31)


write('p', bytes([1, len(COLOURS) + 1]) + b''.join(struct.pack('>H', rgb565(c)) for c in COLOURS))

# ---------------------------------------------------------------- frames "g0"
# A frame: u16 width, u16 height, u8 palette (0), width*height pixel bytes, u8 number of
# transformed copies, then one transform id per copy (4 = mirror, 5 = flip vertically).
frames = bytearray()
slots = 0


def frame(w, h, pixels, copies=()):
    global slots, frames
    frames += struct.pack('>HHB', w, h, 0) + bytes(pixels) + bytes([len(copies)]) + bytes(copies)
    slots += 1 + len(copies)
    return slots - 1 - len(copies)


def flat(w, h, c):
    return [c] * (w * h)


def box(w, h, c, inset):  # a filled rectangle with a transparent margin
    return [c if inset <= x < w - inset and inset <= y < h - inset else 0
            for y in range(h) for x in range(w)]


def ring(w, h, c, t):  # a rectangle outline t pixels thick
    return [c if min(x, y, w - 1 - x, h - 1 - y) < t else 0 for y in range(h) for x in range(w)]


def arrow(w, h, c):  # a triangle pointing down
    return [c if abs(2 * x - (w - 1)) <= (h - 1 - y) * w // h else 0
            for y in range(h) for x in range(w)]


DIGITS = ['01110 10001 10011 10101 11001 10001 01110', '00100 01100 00100 00100 00100 00100 01110',
          '01110 10001 00001 00110 01000 10000 11111', '11110 00001 00001 01110 00001 00001 11110',
          '00010 00110 01010 10010 11111 00010 00010', '11111 10000 11110 00001 00001 10001 01110',
          '00110 01000 10000 11110 10001 10001 01110', '11111 00001 00010 00100 01000 01000 01000',
          '01110 10001 10001 01110 10001 10001 01110', '01110 10001 10001 01111 00001 00010 01100']


def digit(d):  # a white 5x7 digit on a dark 6x8 box
    rows = DIGITS[d].split()
    return [WHITE if y < 7 and x < 5 and rows[y][x] == '1' else BORDER
            for y in range(8) for x in range(6)]


empty = frame(1, 1, [0], (4, 5))  # decorations that no layout measures; has both copies
sprite = [empty] * 290  # sprite id -> slot
panel = frame(36, 36, flat(36, 36, 1))
sprite[0:3] = [panel] * 3                                   # panel tiles, stepped every 36 px
sprite[3] = frame(36, 3, flat(36, 3, BORDER))               # edge strip, stepped every 36 px
runner = frame(16, 16, box(16, 16, RUNNER, 3), (4,))        # runners, mirrored when going left
sprite[6:15] = [runner] * 9
sprite[226] = runner
sprite[15] = frame(35, 3, flat(35, 3, BORDER))              # header strip, stepped every 35 px
sprite[16] = frame(21, 3, flat(21, 3, BORDER))              # header strip, stepped every 21 px
sprite[17] = frame(15, 15, box(15, 15, 19, 2))              # falling piece kinds (board cells)
sprite[18] = frame(15, 15, box(15, 15, 18, 2))
sprite[19] = frame(9, 9, flat(9, 9, 19))                    # landed debris
sprite[20] = frame(9, 9, flat(9, 9, 18))
sprite[24:27] = [frame(18, 3, flat(18, 3, BORDER))] * 3     # top border of the menu panel
sprite[29] = frame(64, 3, flat(64, 3, BORDER))              # footer, stepped every 64 px
for kind in range(10):                                      # gem kinds 0-9, 8 frames each
    base = 30 + 8 * kind if kind < 3 else 105 + 8 * (kind - 3)
    sprite[base:base + 8] = [frame(15, 15, box(15, 15, 3 + kind, 2))] * 8
sprite[54:62] = [frame(21, 21, ring(21, 21, YELLOW, 2))] * 8   # hint, 3 px up and left of a cell
for hits in range(4):                                       # cell background by hit count
    sprite[62 + hits] = frame(15, 15, flat(15, 15, CELL + hits))
sprite[228:234] = [sprite[63]] * 6                          # marked cell of stage sets 2-7
sprite[71] = frame(9, 12, arrow(9, 12, 3), (5,))            # tutorial arrow, also flipped
sprite[72] = frame(25, 19, ring(25, 19, YELLOW, 2))         # board cursor
digits = [frame(6, 8, digit(d)) for d in range(10)]
sprite[73:83] = sprite[85:95] = sprite[95:105] = digits     # level, side counter, score pop-ups
sprite[83:85] = [frame(9, 10, flat(9, 10, BORDER))] * 2     # progress-bar caps
flash = frame(15, 15, ring(15, 15, WHITE, 2))
sprite[161:165] = [flash] * 4                               # clear burst
sprite[177:198] = [flash] * 21                              # selection blink
sprite[165:177] = [frame(15, 15, box(15, 15, 8, 3), (4,))] * 12  # moving drop items, mirrored
sprite[198:205] = [frame(208, 10, flat(208, 10, GROUND))] * 7    # track sides (height <= 36)
sprite[205:212] = [frame(208, 2, flat(208, 2, BORDER))] * 7      # track top, sits on the sides
sprite[212:219] = [frame(32, 28, flat(32, 28, GROUND))] * 7      # ground tile, stepped by size
sprite[234:237] = [frame(12, 26, flat(12, 26, BORDER))] * 3      # side bar segments
sprite[237:240] = [frame(12, 26, flat(12, 26, GREEN))] * 3       # side bar fill (time left)
sprite[282] = frame(7, 7, flat(7, 7, 3))                    # level map: stage passed
sprite[283] = frame(7, 7, flat(7, 7, BORDER))               # stage not passed
sprite[284:288] = [frame(11, 11, ring(11, 11, YELLOW, 2))] * 4  # marker on the current stage
sprite[288] = frame(11, 11, flat(11, 11, 11))               # level icon, not reached
sprite[289] = frame(11, 11, flat(11, 11, YELLOW))           # level icon, reached
write('g0', bytes(frames))
for g in range(1, 11):
    write('g%d' % g, b'')

# ---------------------------------------------------------------- sound "s"
# One quiet note (MIDI rather than WAV: on a host with no audio device MicroEmulator still
# creates and starts a MIDI player, while a WAV player cannot be created at all).
track = bytes([0, 0x90, 0x3C, 0x40, 0x10, 0x80, 0x3C, 0x40, 0, 0xFF, 0x2F, 0])
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
write('s', midi)

# ---------------------------------------------------------------- tables "i"
dt = [0] * 491
K = 50  # key codes are stored as code + 50
UP, DOWN, LEFT, RIGHT, FIRE, LSOFT, RSOFT = (K - 1, K - 2, K - 3, K - 4, K - 5, K - 6, K - 7)
NUM = {n: K + 48 + n for n in range(10)}  # '0'..'9'
TAP, PAD_UP, PAD_DOWN, PAD_LEFT, PAD_RIGHT, TOUCH_LSOFT, TOUCH_RSOFT = 97, 108, 109, 110, 111, 112, 113
dt[0:3] = [UP, NUM[2], PAD_UP]                              # 196608 menu up
dt[3:6] = [DOWN, NUM[8], PAD_DOWN]                          # 196611 menu down
dt[6:11] = [FIRE, NUM[5], LSOFT, TOUCH_LSOFT, FIRE]         # 327686 select (dt[6] is also injected)
dt[11:13] = [RSOFT, TOUCH_RSOFT]                            # 131083 back
dt[13:19] = [FIRE, NUM[5], LSOFT, TOUCH_LSOFT, TAP, FIRE]   # 393229 title start, popup confirm
dt[19:22] = [LEFT, NUM[4], PAD_LEFT]                        # 196627 menu left
dt[22:25] = [RIGHT, NUM[6], PAD_RIGHT]                      # 196630 menu right
dt[28:38] = [LEFT, NUM[4], RIGHT, NUM[6], UP, NUM[2], DOWN, NUM[8], FIRE, NUM[5]]  # in game
dt[38:42] = [18] * 4                 # loadStrings(n) checks labels[dt[38+n]]
dt[43] = 0                           # frame groups: g0 holds slots 0..slots-1, g1..g10 are empty
dt[44:55] = [slots] * 11
dt[55:345] = sprite                  # sprite id -> frame slot
dt[345:350] = [3, 0, 0, 0, 0]        # sound group 0: 3 entries from entry 0, all on player 0

MENUS = {  # menu id: record (type, header label, then items or text source and text label)
    0: [0, 20, 7, 0, 1, 2, 3, 4, 6, 5],   # main: Continue, New game, Options, Help, High scores, About, Exit
    1: [0, 13, 4, 8, 15, 19, 7],          # options: Sound, Hints, Mode, Reset scores
    2: [0, 20, 5, 10, 2, 3, 11, 5],       # pause: Resume, Options, Help, Main menu, Exit
    3: [1, 14, 1, 23],                    # help text (the code appends labels[60])
    5: [2, 15],                           # high scores (list screen)
    6: [1, 16, 1, 24],                    # about text
}
records = []
for menu in range(10):
    record = MENUS.get(menu, MENUS[6])    # menus 4, 7, 8, 9 are never pushed: they share About
    if record not in records:
        records.append(record)
    dt[401 + menu] = sum(len(r) for r in records[:records.index(record)])
flat_records = sum(records, [])
dt[350:350 + len(flat_records)] = flat_records

ITEMS = [  # item id: type (1 submenu, 2 framework action, 3 game action, 4 toggle), param, state, label
    (3, 0, 2, 11),   # 0 Continue (shown by the code when a game is saved)
    (3, 0, 0, 12),   # 1 New game
    (1, 1, 0, 13),   # 2 Options -> menu 1
    (1, 3, 0, 14),   # 3 Help -> menu 3
    (1, 5, 0, 15),   # 4 High scores -> menu 5
    (2, 1, 0, 7),    # 5 Exit, asks first
    (1, 6, 0, 16),   # 6 About -> menu 6
    (2, 1, 0, 21),   # 7 Reset scores, asks first
    (4, 0, 0, 17),   # 8 Sound on/off (saveData[0])
    (2, 1, 0, 22),   # 9 the sound question on the title
    (3, 0, 0, 8),    # 10 Resume
    (3, 0, 0, 25),   # 11 Main menu (ends the game)
    (2, 0, 0, 5),    # 12 Back
    (2, 0, 0, 1),    # 13 Yes
    (2, 0, 0, 2),    # 14 No
    (4, 4, 0, 19),   # 15 Hints on/off (saveData[4])
    (0, 0, 2, 0), (0, 0, 2, 0), (0, 0, 2, 0),  # 16-18 unused
    (3, 0, 0, 38),   # 19 Mode: Normal / Expert (label and state set by the code)
]
dt[411:491] = sum((list(item) for item in ITEMS), [])

offsets = [0] * 10                   # [0] skip into l, [4] skip into s, [7+i] length of sound i
offsets[7] = len(midi)
write('i', bytes([1, 1, 1]) + shorts(dt) + ints(offsets))  # sound entries 0-2 are MIDI

# ---------------------------------------------------------------- labels "l"
STAGES = ['Meadow', 'Forest', 'Hills', 'Desert', 'Coast', 'Storm', 'Night']
LABELS = {
    1: 'Yes', 2: 'No', 3: '%1?', 4: 'Select', 5: 'Back', 6: 'Change', 7: 'Exit', 8: 'Resume',
    9: 'On', 10: 'Off', 11: 'Continue', 12: 'New game', 13: 'Options', 14: 'Help',
    15: 'High scores', 16: 'About', 17: 'Sound', 18: 'Loading', 19: 'Hints', 20: 'Match Three',
    21: 'Reset scores', 22: 'Turn sound on', 25: 'Main menu',
    23: 'Swap two neighbouring gems to make a line of three or more of one colour. '
        'Every match clears the marked tiles under it. Clear all marked tiles before the time '
        'bar runs out. Lines of four or five and long chains make special gems.',
    24: 'Match Three\nA puzzle game for MIDP 2.0 phones.\nPlaceholder art.',
    29: 'Your name', 32: 'Start', 40: 'Level %1', 41: 'Stage %1 complete!',
    42: 'Game over\nScore: %1', 43: 'All levels done!\nScore: %1', 74: 'Press OK to play level %1', 34: 'OK', 36: 'Menu', 38: 'Mode: Normal', 39: 'Mode: Expert',
    57: 'Start',
    60: 'Keys: 2 4 6 8 move, 1 3 7 9 move diagonally, 5 or fire swaps. '
        'The right soft key opens the menu. Touch: tap a gem, then a neighbour.',
    67: 'No moves left. Shuffling...', 69: 'Time is up!', 70: 'Hurry up!', 71: 'Bomb gem!',
    72: 'Level complete!', 75: 'Press OK to play', 76: '%1 tiles left', 77: '1 tile left',
    85: 'Swap these two gems to make a line of three.',
    86: 'This tile is clear. Clear all marked tiles to win.',
    87: 'Four in a line made a line gem. Match it to clear its row.',
    88: 'Five in a line made a cross gem. Match it to clear its row and column.',
    89: 'Bring this piece down to the bottom row.',
    90: 'Clear every marked tile to finish the level.',
    91: 'All tiles are clear. Now bring this piece down.',
    92: 'A long chain made a bomb gem. Match it to blast the gems around it.',
    93: 'One piece is down. Bring the next one down too.',
    94: 'Some tiles need two or three matches.',
}
for s, name in enumerate(STAGES):
    LABELS[47 + s] = 'Stage %d: %s' % (s + 1, name)
    LABELS[78 + s] = 'Stage %d: %s cleared. Well done!' % (s + 1, name)
text = [LABELS.get(n, '').encode('ascii') for n in range(96)]
write('l', b''.join(struct.pack('>H', len(t)) + t for t in text))

# ---------------------------------------------------------------- levels "b0"
FULL, NO_CORNERS, TWO_HITS, THREE_HITS = 0x5555, 0x1554, 0x5AA5, 0x5FF5  # 2 bits a column
levels = []
for level in range(1, 36):
    stage, step = (level - 1) // 5 + 1, (level - 1) % 5 + 1
    pieces = {2: (1, 0), 3: (1, 1)}.get(step, (0, 0))      # falling pieces to bring down
    rows = [FULL] * 8
    if step == 3:
        rows[3:5] = [TWO_HITS] * 2                          # tiles that need two matches
    if step == 4:
        rows[0] = rows[7] = NO_CORNERS                      # holes in the four corners
    if step == 5:
        rows[3:5] = [THREE_HITS] * 2                        # tiles that need up to three matches
    colours = 5 if stage < 4 else 6 if stage < 7 else 7
    seconds = 300 - 15 * (stage - 1)
    levels += list(pieces) + [colours, seconds, 0xFF if pieces != (0, 0) else 0] + rows

SKIES = [(0x6090E0, 0xC0E0FF), (0x4878B0, 0xA8D0E0), (0x70A0D0, 0xD0E8F0), (0x80B0E8, 0xF0E0B0),
         (0x3890D0, 0xB0E0F0), (0x404858, 0x8890A0), (0x101840, 0x404880)]
GROUNDS = [(0xC8E0A0, 0x98C070), (0xB0D090, 0x80A860), (0xD0D8A0, 0xA8B878), (0xF0E0B0, 0xD8C088),
           (0xE8E0C0, 0xC8B890), (0xC0C8B0, 0x98A088), (0xB8B8C8, 0x9090A8)]
BANNER = 84                          # start of the banner draw-command list inside this array
params = []
for s in range(7):
    params += [10 + 14 * s, 80 - 10 * s, 100, GROUNDS[s][0], GROUNDS[s][1], SKIES[s][0], SKIES[s][1],
               0x202020, 0, BANNER, 0, 0]
params += [0, 0, 0, 0, 128]          # an empty list: one no-op command, then the end mark
params += [0] * (319 - len(params))
write('b0', shorts([v - 0x10000 if v > 0x7FFF else v for v in levels]) + ints(params))

print('wrote i l p g0-g10 b0 s to %s (%d frame slots)' % (os.path.normpath(OUT), slots))

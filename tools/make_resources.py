#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/RF08/.

It makes the string table and pitch levels (o), the packed tables (a), the team
and player data (d), the sounds (s, c), the crowd template (t), the PNGs
(logo.png, ubi.png, nt), the palette images and the sprite sheets that the
strings 392-423 name. The byte formats are those the readers in GameCanvas and
Sprite expect.

All art and sound is a blank placeholder: every image and sprite frame is one
plain colour, of the sizes and counts the code reads, and every sound is
silent. Run with python3 from anywhere; standard library only.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'RF08')

# ---------------------------------------------------------------------------------------------
# Resource names. The loaders prepend "/RF08", so every name starts with '/'. No drawn image
# may be called "/cupN..." with 13 characters (the decoder keeps those raw and returns null).
SHEETS = {392: '/pieces', 393: '/effect', 394: '/ball', 395: '/goal', 396: '/ui',
          397: '/hud1', 398: '/hud2', 399: '/font0', 400: '/font1',
          405: '/p405', 406: '/p406', 407: '/p407', 409: '/gauge', 412: '/p412'}
IMAGES = {401: '/i401', 402: '/tiles0', 403: '/tiles1', 404: '/floor', 408: '/flags',
          410: '/dim', 413: '/flags2', 414: '/digits',
          420: '/title0', 421: '/title1', 422: '/title2', 423: '/title3'}

# ---------------------------------------------------------------------------------------------
# Strings. Ids follow the code's getString/drawLocalizedText/drawDialog/menu-array uses. Texts
# may hold letters, digits, space and , . ; : ! ? + - / > " ' % # * = @ only: ~ $ | draw
# icons, ( ) & _ < [ ] draw a gap, and '^' is a line break.
TEXTS = {
    0: 'MAIN MENU', 3: 'FRIENDLY MATCH', 5: 'NEXT MATCH', 6: 'NEXT ROUND', 7: 'RESULT',
    8: 'RESULTS', 13: 'PRESS 5 TO CONTINUE', 14: 'SELECT', 20: 'PLAY', 25: 'PLAYS LEFT: ',
    26: 'EXIT', 27: 'PLAY', 28: 'CUPS', 29: 'LEAGUES', 31: 'TRAINING', 32: 'OPTIONS',
    34: 'ABOUT', 35: 'QUIT', 37: 'COMPETITIONS', 38: 'BIG CUP', 39: 'SMALL CUP',
    40: 'HOME AND AWAY CUP', 41: 'FIRST LEAGUE', 42: 'SECOND LEAGUE',
    # Options rows; 48-51 show only in battle modes 2/6 (ids shifted by 2).
    44: 'MUSIC', 45: 'VIBRATION', 46: 'SOUND', 47: 'HELP', 48: 'DIFFICULTY', 49: 'LANGUAGE',
    50: 'LESSON 1', 51: 'LESSON 2', 52: 'PRACTICE', 53: 'SKIP', 54: 'BACK',
    # Pause menu (106-108 locked); 110/111 are also the confirm titles.
    105: 'RESUME', 106: 'STATISTICS', 107: 'REPLAY', 108: 'TEAM', 109: 'OPTIONS',
    110: 'END MATCH', 111: 'QUIT GAME', 112: 'NEW', 113: 'CONTINUE',
    # Competition overview (114/126) page titles, its division label and the trophy (113).
    115: 'SCORERS', 116: 'ASSISTS', 117: 'STARS', 118: 'DIVISION', 119: 'CHAMPIONS',
    120: 'GROUP', 121: 'GROUP STAGE', 122: 'LAST 16', 123: 'QUARTER-FINALS',
    124: 'SEMI-FINALS', 125: 'FINAL',
    # Set-piece captions by phase (3 goal kick, 4 corner, 5 throw-in, 6/7 free kick, 8 penalty).
    126: 'CORNER', 127: 'THROW-IN', 128: 'FOUL', 129: 'GOAL KICK', 130: 'PENALTY',
    131: 'FREE KICK', 132: 'FREE KICK', 133: 'TACTIC', 134: 'SKIP',
    135: 'GK', 136: 'DF', 137: 'MF', 138: 'FW', 148: 'YES', 149: 'NO', 160: 'INFO',
    161: 'PAUSE', 162: 'ON', 163: 'OFF', 165: 'NEW CUP', 166: 'NO SAVED CUP YET.',
    167: 'NEW SEASON', 168: 'NO SAVED SEASON YET.', 169: 'START WITH A NEW TEAM.',
    170: 'ANY SAVED PROGRESS WILL BE LOST.',
    # Result-screen stats; rows 8 and 9 are shown as percentages.
    174: 'SHOTS', 175: 'ON TARGET', 176: 'CORNERS', 177: 'FREE KICKS', 178: 'FOULS',
    179: 'OFFSIDES', 180: 'YELLOW CARDS', 181: 'SAVES', 182: 'PASSES', 183: 'TACKLES',
    187: 'OK', 188: 'BACK', 191: 'HELP', 192: '2 AND 8 TO MOVE, 5 TO SELECT',
    195: '5: THROW', 196: '4/6: AIM', 197: '2: SHORT', 198: '8: LONG', 199: '5: GO ON',
    200: '0: CHANGE PLAYER', 201: '5: CONTINUE', 203: '4/6: AIM', 204: '5: KICK',
    206: 'PRESS * FOR THE LINE-UP',
    # About text: not wrapped, at least 5 '^' parts; the JAD value named by 384 is added to part 5.
    223: '-FOOTBALL^A FOOTBALL GAME^FOR MIDP 2.0 PHONES^^VERSION ^^ART AND SOUND^ARE PLACEHOLDERS',
    224: 'LOADING',
    247: 'PRESS A KEY', 248: 'READY: PRESS 5',
    # Help text: lines kept under 152 px so it is not re-wrapped.
    249: '-HELP^^MOVE: 2 4 6 8^OR THE ARROW KEYS^^ACTION: 5 OR FIRE^^PAUSE: RIGHT SOFT KEY'
         '^^MENUS: 5 SELECTS,^RIGHT SOFT KEY GOES BACK^^RESULTS: * SHOWS^THE LINE-UP',
    267: 'GOAL!', 268: 'WHAT A GOAL!', 269: 'GREAT SHOT!', 270: 'GOAL! WELL DONE!',
    271: 'WHAT A FINISH!', 272: 'TOP CORNER!', 273: 'NO CHANCE FOR THE KEEPER!',
    274: 'BACK OF THE NET!', 275: 'OWN GOAL!',
    329: ' OG ', 330: 'VS', 332: 'CLOSE', 342: ' ', 344: ' - ', 347: '-', 348: 'VS',
    349: 'SUB', 350: '/10', 376: 'READY!', 378: 'GIVE UP THIS MATCH? IT COUNTS AS A 3-0 LOSS.',
    379: 'FORFEIT', 384: 'MIDlet-Version', 388: 'PRESENTS', 389: 'A FOOTBALL GAME',
}
# Pre-match loading tips 225+n (wrapped, so at least 2 characters).
TIPS = ['KEEP THE BALL MOVING.', 'PASS TO A FREE TEAM-MATE.', 'SHOOT FROM CLOSE RANGE.',
        'WATCH THE RADAR.', 'STAY BETWEEN THE BALL AND YOUR GOAL.', 'USE THE WINGS.',
        'A GOOD PASS BEATS A LONG RUN.', 'TIME YOUR TACKLES.', 'AIM FOR THE CORNERS.',
        'KEEP YOUR SHAPE.', 'PRESS THE BALL HIGH.', 'SWITCH THE PLAY.',
        'DO NOT GIVE AWAY FREE KICKS.', 'PATIENCE WINS MATCHES.', 'SUPPORT THE STRIKER.',
        'WATCH THE CLOCK.', 'CROSS FROM THE BYLINE.', 'CLEAR THE BALL WHEN IN DOUBT.',
        'MARK THE DANGEROUS PLAYERS.', 'PRACTICE MAKES PERFECT.', 'GOOD LUCK!',
        'ENJOY THE MATCH!']
TEXTS.update({225 + i: t for i, t in enumerate(TIPS)})
# 250-266: match banners that the missing engine code may show (253 is tested as a banner id).
BANNERS = ['KICK OFF', 'FIRST HALF', 'SECOND HALF', 'HALF TIME', 'FULL TIME', 'EXTRA TIME',
           'PENALTY SHOOT-OUT', 'GOLDEN GOAL', 'YOU WIN!', 'YOU LOSE', 'IT IS A DRAW',
           'WELL PLAYED', 'TIME IS UP', 'OFFSIDE', 'YELLOW CARD', 'RED CARD', 'INJURY']
TEXTS.update({250 + i: t for i, t in enumerate(BANNERS)})
# 276-328: tutorial messages (GameState.messageId, set by the tutorial script; 304 and 315, the
# shooting and defending tasks, are closed at any time). Wrapped into the message box, so at
# least 2 characters each.
LESSONS = ['WELCOME TO TRAINING.', 'MOVE YOUR PLAYER WITH 2 4 6 8.', 'TRY RUNNING TO THE BALL.',
           'WELL DONE.', 'THE PLAYER YOU CONTROL IS MARKED.', 'PRESS 5 TO PASS.',
           'PASS TO A TEAM-MATE.', 'GOOD PASS.', 'NOW RUN TOWARDS THE GOAL.',
           'PRESS 5 NEAR THE GOAL TO SHOOT.', 'GREAT SHOT.', 'TRY AGAIN.',
           'THE SLIDER SETS YOUR AIM.', 'STOP THE SLIDER WITH 5.', 'AIM AT A FREE SPOT.',
           'THE GAUGE SHOWS YOUR POWER.', 'A FULL GAUGE GIVES A SPECIAL MOVE.',
           'DEFENDING NOW.', 'RUN AT THE PLAYER WITH THE BALL.', 'PRESS 5 TO TACKLE.',
           'GOOD TACKLE.', 'DO NOT FOUL FROM BEHIND.', 'THAT WAS A FOUL.',
           'THE OTHER TEAM GETS A FREE KICK.', 'SET PIECES NOW.', 'THIS IS A CORNER.',
           'AIM THE CROSS WITH 4 AND 6.', 'THIS IS A THROW-IN.', 'SHOOT: RUN AT THE GOAL AND PRESS 5. THE SLIDER SETS YOUR AIM.',
           'THIS IS A FREE KICK.', 'CURL IT AROUND THE WALL.', 'THIS IS A GOAL KICK.',
           'KICK IT UP THE PITCH.', 'THIS IS A PENALTY.', 'PICK A CORNER AND SHOOT.',
           'AS KEEPER, DIVE WITH 4 OR 6.', 'GOOD SAVE.', 'THE LESSON IS OVER.',
           'PRESS THE LEFT SOFT KEY FOR HELP.',
           'DEFEND: RUN AT THE PLAYER WITH THE BALL AND PRESS 5 TO TACKLE.',
           'USE THE WINGS TO GET PAST.', 'KEEP THE BALL AWAY FROM DEFENDERS.',
           'WATCH THE RADAR FOR SPACE.', 'YOUR TEAM-MATES RUN INTO SPACE.',
           'PASS BEFORE YOU ARE TACKLED.', 'A LONG BALL CAN BEAT THE DEFENCE.',
           'THE KEEPER COMES OUT FOR CROSSES.', 'SCORE A GOAL TO FINISH.',
           'YOU SCORED!', 'THE TIME IS UP.', 'YOU ARE READY FOR A MATCH.',
           'PRACTICE AS LONG AS YOU LIKE.', 'GOOD LUCK!']
TEXTS.update({276 + i: t for i, t in enumerate(LESSONS)})
TEXTS.update(SHEETS)
TEXTS.update(IMAGES)
STRING_COUNT = 424  # ids up to 423 are read


def string_list():
    # Ids that nothing shows get "T<id>"; 74..173 must exist anyway (P4 reads 174 + negative).
    out = [TEXTS.get(i, 'T%d' % i) for i in range(STRING_COUNT)]
    assert len(TEXTS) <= STRING_COUNT and all(s.isascii() for s in out)
    return out


def utf(s):
    # DataInputStream.readUTF: u16 length + modified UTF-8 (plain ASCII here).
    b = s.encode('ascii')
    return struct.pack('>H', len(b)) + b


def make_o():
    # u16 N=2, N x s32 top (top[0] = string block length, read by loadLevel to skip it), the
    # string block, then u16 C, N x s32 record ends and the records (12-byte header + payload).
    # top[1] is never read; it holds the level block's length.
    strings = string_list()
    block = struct.pack('>H', len(strings)) + bytes(4 * len(strings)) + b''.join(map(utf, strings))
    # Level payload: two 144x51 tile layers; layer 1 all tile 0 (the grass tile, no flips),
    # layer 2 all 0xFF (empty). Both records are the same pitch (chosen by pitchVariant 0/1).
    record = bytes(12) + bytes(144 * 51) + b'\xff' * (144 * 51)
    levels = struct.pack('>H2i', 2, len(record), 2 * len(record)) + record + record
    return struct.pack('>H2i', 2, len(block), len(levels)) + block + levels


# ---------------------------------------------------------------------------------------------
def make_a():
    # s16 K=8, K x s16 offsets of sections 1..8 (relative to 2 + 2K), then the sections.
    sections = [
        b'\x00',                               # 0 scene data: no scenes
        b'\x01\x40' + bytes(range(64)),        # 1 map data: one row of team ids 0..63
        b'\x00', b'\x00',                      # 2, 3 read and dropped
        b'\x01\x02',                           # 4 hud data: [0] >= 2 (halved as a divisor)
        b'\x05' + bytes([0, 16, 24, 28, 30]),  # 5 round offsets
        # 6 pause-menu targets, exactly 7 (8 items): 1 = replay 107, 2/3 locked stay on 3,
        # 4 = options 120, 5/6 = confirm 124. 7 replay-menu targets, exactly 3 (4 items).
        b'\x07' + bytes([3, 107, 3, 3, 120, 124, 124]),
        b'\x03' + bytes([50, 124, 124]),
        b'\x05' + struct.pack('>5h', 1, 2, 4, 8, 16),  # 8 path lengths
    ]
    offs, pos = [], 0
    for s in sections[:-1]:
        pos += len(s)
        offs.append(pos)
    return struct.pack('>9h', 8, *offs) + b''.join(sections)


def make_d():
    # 94 team records at 94 + 14r, 16 x 94 player records at 1410 + 6(16r + i), Latin-1 text
    # from 10434. Team r is "Team r+1" ("T01"...), its players "Player 1".."Player 16" (shared).
    buf = bytearray(10434)
    text = bytearray()
    team_names = ['Team %d' % (r + 1) for r in range(94)]
    team_off = []
    for name in team_names:
        team_off.append(len(text))
        text += name.encode('latin-1')
    player_off = []
    for i in range(16):
        player_off.append(len(text))
        text += ('Player %d' % (i + 1)).encode('latin-1')
    for r, name in enumerate(team_names):
        # Kit styles differ between even and odd teams, so teams 0 and 1 do not clash; the
        # colour nibbles and the 2-bit attributes are left plain.
        rec = struct.pack('>hb3sB3B', team_off[r], len(name), b'T%02d' % (r + 1),
                          0x12 if r % 2 == 0 else 0x34, 0x12, 0x34, 0x56) + bytes(4)
        buf[94 + 14 * r:94 + 14 * r + 14] = rec
        for i in range(16):
            # Byte +2 = name length << 4 | type nibble (0 for the keeper slot, 1 otherwise).
            plen = len('Player %d' % (i + 1))
            p = 1410 + 6 * (16 * r + i)
            buf[p:p + 6] = struct.pack('>hB', player_off[i], plen << 4 | (0 if i == 0 else 1)) + bytes(3)
    out = bytes(buf + text)
    assert len(out) < 22000
    return out


# ---------------------------------------------------------------------------------------------
SMF = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')  # empty MIDI track
AMR = b'#!AMR\n\x7c'   # AMR-NB file header + one NO_DATA frame (silence)


def wav():
    # 8 kHz mono 8-bit PCM, 400 samples of silence (0x80).
    data = b'\x80' * 400
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE' +
            b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def make_s():
    # u32 LE count, count x u32 LE offsets; sound i = off[i+1] - off[i]. With 13 offsets the
    # file holds sounds 0-11 (0-4 AMR, 5 WAV, 6-11 MIDI); sound 12 comes from /c.
    blobs = [AMR] * 5 + [wav()] + [SMF] * 6
    offs = [4 + 4 * 13]
    for b in blobs:
        offs.append(offs[-1] + len(b))
    return struct.pack('<14I', 13, *offs) + b''.join(blobs)


# ---------------------------------------------------------------------------------------------
def palette_image(w, h, colours):
    # 8 ignored, u16 LE w, h, 10 ignored, u8 palettes, u8 colours each (1), ARGB LE, u16 LE type
    # 25840 (run-length), u16 LE data length, data. One colour: each byte b paints b+1 pixels.
    px = w * h
    data = b'\xff' * (px // 256) + (bytes([px % 256 - 1]) if px % 256 else b'')
    pal = b''.join(struct.pack('<I', c) for c in colours)
    return (bytes(8) + struct.pack('<HH', w, h) + bytes(10) + bytes([len(colours), 1]) +
            pal + struct.pack('<HH', 25840, len(data)) + data)


# Crowd template /t (18x4, colours 0 and opaque white, one 72-pixel run of colour 1).
CROWD = (bytes(8) + struct.pack('<HH', 18, 4) + bytes(10) + bytes([1, 2]) + struct.pack('<II', 0, 0xFFFFFFFF) +
         struct.pack('<HH', 25840, 72) + b'\x8f')   # n=2: 1 index bit, run (0x8f>>1)+1 = 72

IMAGE_SPECS = {  # string id: (w, h, ARGB per palette)
    401: (1, 1, [0xFF000000]),
    402: (16, 16, [0xFF2E8B3C] * 3),      # pitch tile 0; 3 palettes (pitchPalette 0..2)
    403: (16, 16, [0xFF2E8B3C] * 3),
    404: (16, 16, [0xFFFFFFFF]),          # layer 2 tiles (the level leaves layer 2 empty)
    408: (13, 950, [0xFFC0C0C0]),         # flags: 13x10 cells, team t at y = 10(t+1)
    410: (176, 1, [0x80000000]),          # menu dimming stripe
    413: (9, 665, [0xFFC0C0C0]),          # small flags: 9x7 cells
    414: (6, 104, [0xFFFFFFFF]),          # digit strip (digit d at row 24 + 8d)
    420: (88, 110, [0xFF1B5E20, 0xFF103812]),  # title quarter (pal 0) and menu corner (pal 1)
    421: (88, 110, [0xFF1B5E20, 0xFF103812]),
    422: (88, 110, [0xFF1B5E20, 0xFF103812]),
    423: (88, 110, [0xFF1B5E20, 0xFF103812]),
}


def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)


def png(w, h, rgb):
    # 1-bit indexed PNG of one colour.
    raw = (b'\x00' + bytes((w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)) +
            chunk(b'PLTE', rgb.to_bytes(3, 'big')) + chunk(b'IDAT', zlib.compress(raw, 9)) +
            chunk(b'IEND', b''))


def bands_png(w, rgbs, heights):
    # 8-bit indexed PNG of bands of rows, one colour each: a sheet whose frames stand one under
    # the other gets a plain colour per frame, so frames drawn over each other stay apart.
    raw = b''.join((b'\x00' + bytes([i]) * w) * h for i, h in enumerate(heights))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, sum(heights), 8, 3, 0, 0, 0)) +
            chunk(b'PLTE', b''.join(c.to_bytes(3, 'big') for c in rgbs)) + chunk(b'IDAT', zlib.compress(raw, 9)) +
            chunk(b'IEND', b''))


# ---------------------------------------------------------------------------------------------
def sheet(colours, sizes, anims, height=0, width=128, pngs=None):
    # The sheet format: u8 height, u8 P, u16 W, H, P x {s32 argb, u32 pngLen=0}, u16 M,
    # M x {u16 x, y, u8 w, h}, u16 F, (F+1) x u16 first record, records {module, dx, dy,
    # transform}, u16 N, N x {u8 flags, u8 L, L x {u16 frame, u8 ticks}}. Frame i is module i
    # alone at (0,0). Modules are placed left to right in rows (shelf packing).
    mods, x, y, row_h = [], 0, 0, 0
    for w, h in sizes:
        if x + w > width:
            x, y, row_h = 0, y + row_h, 0
        mods.append((x, y, w, h))
        x, row_h = x + w, max(row_h, h)
    out = struct.pack('>BBHH', height, len(colours), width, y + row_h)
    for p, c in enumerate(colours):
        data = pngs[p] if pngs else b''
        out += struct.pack('>iI', c - (1 << 32) if c >= 1 << 31 else c, len(data)) + data
    out += struct.pack('>H', len(mods)) + b''.join(struct.pack('>HHBB', *m) for m in mods)
    out += struct.pack('>H', len(mods)) + b''.join(struct.pack('>H', i) for i in range(len(mods) + 1))
    out += b''.join(struct.pack('>BbbB', i, 0, 0, 0) for i in range(len(mods)))
    out += struct.pack('>H', len(anims))
    for frames in anims:
        out += struct.pack('>BB', 1, len(frames)) + b''.join(struct.pack('>HB', f, 4) for f in frames)
    return out


def recipe(colours):
    # 64 frames of 8x8 px and 48 looping two-frame animations {a, a+1}: enough for every
    # animation id the code and the actors use (up to 41 on the UI sheet).
    return sheet(colours, [(8, 8)] * 64, [[a, a + 1] for a in range(48)])


def glyph_png(rgb):
    # A 96x81 sheet of 6x9 cells, each a 5x7 block of the layer's colour with a clear gutter,
    # so that text shows where it stands without any letter shapes.
    row = bytes(int(''.join('1' if x % 6 < 5 else '0' for x in range(i, i + 8)), 2) for i in range(0, 96, 8))
    raw = b''.join(b'\x00' + (row if 1 <= y % 9 <= 7 else bytes(12)) for y in range(81))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 96, 81, 1, 3, 0, 0, 0)) +
            chunk(b'PLTE', b'\x00\x00\x00' + rgb.to_bytes(3, 'big')) + chunk(b'tRNS', b'\x00') +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def font(colours):
    # Glyph frames 0..133, each 6x9 (advance 6); data[0] = 9 is the glyph height. One palette
    # per text layer 0..2.
    return sheet(colours, [(6, 9)] * 134, [[0]], height=9, width=96,
                 pngs=[glyph_png(c & 0xFFFFFF) for c in colours])


SHEET_DATA = {
    392: recipe([0xFFD02020, 0xFF2040D0, 0xFFE0C020, 0xFF20A040]),  # kits: A, B, third, spare
    393: recipe([0xFFFFFFFF] * 4),
    394: recipe([0xFFFFFFFF, 0xFFFFFF80, 0xFFFFFFFF, 0xFFFFFFFF]),  # ball; images[0/1] used
    395: recipe([0xFFF0F0F0] * 4),                                   # goal; palette goalSheetPalette
    396: recipe([0xFF808080] * 4),
    397: recipe([0xFFC0C0C0] * 4),
    398: recipe([0xFFC0C0C0] * 4),
    399: font([0xFFFFFFFF, 0xFFFFFF00, 0xFF000000]),
    400: font([0xFFFFFFFF, 0xFFFFFF00, 0xFF000000]),
    # Frames 0 (banner/card piece) and 1 (VS emblem).
    405: sheet([0xFFFFA000], [(8, 8)] * 2, [[0, 1]], width=16),
    406: sheet([0xFFFFA000], [(8, 8)] * 2, [[0, 1]], width=16),
    407: sheet([0xFFFFA000], [(8, 8)] * 2, [[0, 1]], width=16),
    412: sheet([0xFFFFA000], [(8, 8)] * 2, [[0, 1]], width=16),
    # HUD: 0 gauge fill, 1 power fill, 2 slider bar (61 px inside a 1 px border), 3 gauge frame,
    # 4 knob, one colour each (the fills are drawn over the frames).
    409: sheet([0xFFFFFFFF], [(60, 4), (60, 4), (63, 5), (62, 6), (5, 9)], [[0]], width=64,
               pngs=[bands_png(64, [0xF0C000, 0xFF6000, 0xFFFFFF, 0x606060, 0xE00000], [4, 4, 5, 6, 9])]),
}


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'o': make_o(), 'a': make_a(), 'd': make_d(), 's': make_s(), 'c': SMF, 't': CROWD,
             'logo.png': png(100, 60, 0x2E7D32), 'ubi.png': png(100, 60, 0x1565C0),
             'nt': png(13, 13, 0xFFFFFF)}
    for sid, (w, h, cols) in IMAGE_SPECS.items():
        files[IMAGES[sid][1:]] = palette_image(w, h, cols)
    for sid, data in SHEET_DATA.items():
        files[SHEETS[sid][1:]] = data
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-8s %6d' % (name, len(data)))


if __name__ == '__main__':
    main()

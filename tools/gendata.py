#!/usr/bin/env python3
"""Writes the game data into src/main/resources from the readable tables below, in the layouts
GameCanvas's loaders read. Run from the project's root: python3 tools/gendata.py. The art is
placeholder boxes (drawClip commands) and blank PNGs; the sounds are one short MIDI note."""
import struct, zlib

OUT = "src/main/resources/"
S = {  # string id: text (ids the code and the tables below use; the others stay empty)
    2: "Loading...", 3: "OK", 4: "Read", 6: "Yes", 7: "No", 8: "Back", 11: "Help", 13: "Select",
    14: "Use", 15: "Skip", 16: "Exit", 17: "Close", 18: "Options", 19: "Main menu",
    21: "Sound: on", 22: "Sound: off", 23: "Vibration: on", 24: "Vibration: off", 26: "Help",
    27: "About", 28: "Choose a castaway", 29: "Your name", 30: "Continue", 31: "New game",
    32: "More games", 33: "Travel", 34: "Results",
    36: "Your castaway is alone on an island. Keep them alive and happy, make friends and find a "
        "way home.\nWalk with the arrows or 2, 4, 6 and 8; fire or 5 acts where you stand. Walk into "
        "a door to travel, into a gathering spot to collect things, and up to a friend to visit.\n"
        "The left soft key opens the menu: Needs shows comfort, food, energy, hygiene and fun; "
        "Tasks lists what to do next; Items lets you use what you carry; Friends shows how well "
        "you get on. 5 opens Needs and # opens Items at once.\nNeeds fall as time goes by. Eat "
        "when hungry: with no food for an hour the game ends. With no energy you fall asleep where "
        "you are. Sleep in your shelter, wash at the pool and play with friends to stay happy.\n"
        "Friends like some things more than others: chat, joke and give them the gift they like.",
    37: "Island castaway, version %1.", 38: "More games are on the way.", 39: "Leave the island",
    40: "Quit the game?", 41: "Start a new game? The saved game is lost.",
    42: "Go back to the main menu?", 43: "Sail away on your raft?", 44: "Open the more games page?",
    45: "Menu", 46: "Sound and vibration can be changed at any time.", 47: "Enable sound?",
    49: " 0", 50: "1", 51: "ABC2", 52: "DEF3", 53: "GHI4", 54: "JKL5", 55: "MNO6", 56: "PQRS7",
    57: "TUV8", 58: "WXYZ9", 59: "Type with the number keys.", 64: "Game over",
    65: "You starved. Continue from the last save?", 66: "You fainted. Continue from the last save?",
    67: "You gave up. Continue from the last save?", 68: "Days", 69: "Items found", 70: "Tasks done",
    71: "Friends", 72: "Average mood", 73: "Comfort", 74: "Food", 75: "Energy", 76: "Hygiene",
    77: "Fun", 87: "A new task! See Tasks in the menu.", 88: "A quiet cove with room for a shelter.",
    89: "Your shelter is built.", 90: "You found something! See Items in the menu.",
    93: "Your friend promises to help with the raft.", 94: "A pearl! Someone may like it.",
    96: "Build things from your items.", 97: "The path to the cove is blocked.",
    98: "The cave is too dark to enter.", 100: "You look too scruffy to visit. Wash at the pool.",
    101: "The lagoon is out of reach.", 102: "Find a shelter first.",
    103: "You will remember this day.", 104: "That helped. Now find a place to stay.",
    105: "Useful! Try using it from the Items page.", 106: "The pool is fresh and clear.",
    107: "You cannot carry more %1.", 108: "Wash at the pool before visiting friends.",
    109: "Beach", 110: "Jungle", 111: "Cove", 112: "Cave", 113: "Lagoon", 114: "Reef",
    117: "Go to: ", 118: "Ask for help", 119: "Chat", 120: "Joke", 121: "Give a gift",
    122: "Story", 123: "Play", 124: "Build", 125: "Goodbye", 126: "You have no %1.",
    127: "You gave %1.", 128: "Tom", 129: "Mia", 130: "Old Sam", 131: "Lina", 132: "Kai",
    133: "A sailor who loves sardines and jokes.", 134: "A painter who collects crabs.",
    135: "A fisherman who plays the shell game.", 136: "A diver who knows the cave.",
    137: "A boy who climbs palms for coconuts.", 141: "Robin",
    173: "You used %1.", 174: "New task: %1. %2", 175: "Task done: %1. %2", 176: "Day %1 on the island.",
    269: "Stop the reel on the fish shown on the right with fire.", 270: "You need bait to fish.",
    271: "Watch the pea, then pick its shell with left, right and fire.",
    272: "Old Sam is busy.", 273: "Press the key shown as each note reaches the middle.",
    274: "Tom is busy.", 267: "You need bait to fish here.", 278: "You won!", 279: "You lost.",
    280: "Effects", 281: "Needs", 282: "Tasks", 283: "Items", 285: "Friends", 287: "Mood",
    293: "You are starving! Eat something within the hour.", 294: "You washed not long ago.",
    295: "Robin", 296: "Robyn",
}
ITEMS = [  # name, (need, amount) when used
    ("Bait", 4, 2), ("Wood", 0, 10), ("Coconut", 1, 25), ("Shell", 4, 10), ("Stone", 0, 5),
    ("Clay", 3, 5), ("Rope", 4, 5), ("Spear", 4, 10), ("Pot", 1, 10), ("Torch", 0, 15),
    ("Hammock", 2, 30), ("Soap", 3, 30), ("Berries", 1, 15), ("Map", 4, 5), ("Herbs", 2, 15),
    ("Flint", 0, 5), ("Bowl", 1, 5), ("Pearl", 4, 20), ("Flute", 4, 25), ("Hat", 0, 20),
    ("Basket", 4, 5), ("Driftwood", 0, 10), ("Sail", 0, 5), ("Raft", 4, 30), ("Sardine", 1, 20),
    ("Crab", 1, 25), ("Tuna", 1, 40), ("Octopus", 1, 30)]
for i, it in enumerate(ITEMS):
    S[143 + i] = it[0]
TASKS = [  # name, unlock text, completion text (%1 is the player's name)
    ("Food", "%1 is hungry: use wood or a coconut.", "%1 feels better."),
    ("The cove", "Go to the cove and look for a place to stay.", "%1 found a good spot."),
    ("Shelter", "Gather 4 wood, then build at the spot in the cove.", "%1 built a shelter."),
    ("Sleep", "Sleep in the shelter.", "%1 slept well."),
    ("A stranger", "Someone waits on the beach.", "%1 met Tom."),
    ("The jungle", "Find the painter in the jungle.", "%1 met Mia."),
    ("Hut", "Bring Tom 2 stones to build a hut.", "Tom built a hut."),
    ("Colours", "Mia needs clay for paint.", "Mia is painting."),
    ("The cave", "Lina waits by the cave.", "%1 met Lina."),
    ("Lagoon", "Look around the lagoon.", "%1 found a gate."),
    ("The gate", "Go through the gate.", "%1 is through."),
    ("Kai", "Talk to Kai.", "Kai gave %1 a map."),
    ("Shells", "Beat Old Sam at the shell game.", "Old Sam is impressed."),
    ("Herbs", "Ask Tom about herbs.", "Herbs grow in the cove now."),
    ("Rematch", "Play Old Sam again.", "Old Sam gave %1 a flute."),
    ("Fishing", "Ask Tom about fishing.", "%1 can fish."),
    ("Diving", "Ask Lina about diving.", "%1 can dive."),
    ("Pearls", "Find a pearl for Lina.", "Lina is delighted."),
    ("Coconuts", "Bring Kai a coconut.", "Kai is happy."),
    ("Third game", "Play Old Sam a third time.", "Old Sam is your friend."),
    ("Driftwood", "Find driftwood on the lagoon.", "%1 has driftwood."),
    ("The raft", "Build a raft with Kai.", "The raft is ready."),
    ("Last game", "Play Old Sam one last time.", "Old Sam waves."),
    ("Help", "Ask every friend for help.", "Everyone will help."),
    ("Dance", "Dance with Tom.", "Tom laughs."),
    ("Dance again", "Dance with Tom again.", "Tom cheers."),
    ("Tom's wish", "Tom has a wish.", ""), ("Mia's wish", "Mia has a wish.", ""),
    ("Kai's wish", "Kai has a wish.", ""), ("Lina's wish", "Lina has a wish.", "")]
for i, t in enumerate(TASKS):
    S[179 + i], S[209 + i] = t[0], t[1]
    if t[2]:
        S[239 + i] = t[2]
NEEDS = [(73, 80, 5, 2), (74, 80, 5, 1), (75, 80, 5, 1), (76, 80, 5, 2), (77, 80, 5, 2)]
STEPS = {2: [(1, 1, 4)], 5: [(2, 12, 2)], 6: [(1, 4, 2)], 7: [(1, 5, 1)], 11: [(2, 13, 1)],
         19: [(2, 17, 1)], 20: [(2, 21, 1)], 21: [(1, 23, 1)]}  # step: (type, item, amount)
UPGRADES = [(6, [(2, 1)]), (7, [(1, 1), (4, 1)]), (8, [(5, 2)]), (10, [(6, 2), (1, 2)]),
            (16, [(2, 1)]), (19, [(6, 1), (3, 1)]), (20, [(6, 1), (1, 1)]), (22, [(6, 2), (1, 1)]),
            (23, [(1, 6), (6, 2)]), (11, [(5, 1), (14, 1)]), (9, [(1, 1), (15, 1)])]
CHARACTERS = [  # id, name, description, portrait frame, item, liked actions
    (1, 128, 133, 249, 24, (383, 379, 390)), (2, 129, 134, 251, 25, (387, 384, -1)),
    (3, 130, 135, 250, 26, (388, 385, -1)), (4, 131, 136, 248, 27, (382, 386, -1)),
    (5, 132, 137, 247, 2, (392, 393, 379))]
SOUNDS = [(1, True), (3, False), (1, True), (1, True), (1, True), (1, True)]  # priority, loops
FRAMES = 600
SIZES = {247: (16, 28), 248: (16, 28), 249: (16, 28), 250: (16, 28), 251: (16, 28),
         260: (200, 20), 261: (100, 8), 262: (100, 8), 300: (24, 24), 446: (24, 24),
         365: (32, 24), 373: (8, 8), 374: (8, 8), 375: (12, 12), 376: (8, 8), 377: (8, 8),
         422: (8, 8), 380: (36, 36), 410: (36, 36), 411: (36, 36), 414: (24, 24), 415: (24, 24),
         403: (12, 36), 421: (12, 40), 431: (24, 24), 432: (28, 28), 453: (16, 32), 538: (24, 20),
         558: (160, 80), 559: (160, 80), 560: (200, 70)}
COLOURS = {133: 0xE8D48A, 37: 0xB08850, 10: 0x2E6B2E, 20: 0xF0E0A0, 31: 0x8B5A2B, 61: 0x4C9A3C,
           175: 0x9C7A3C, 90: 0x6B3A1A, 40: 0xA0703A, 2: 0x3A7AC8}


def u(n):
    return struct.pack(">h", n)


def text(s):
    b = s.encode("latin-1")
    return u(len(b)) + b


def frames():
    rects, data, ends = [], [], []
    for f in range(FRAMES):
        w, h = SIZES.get(f, (24, 24) if 505 <= f <= 513 else (16, 32) if f >= 561 else (16, 16))
        top = 0 if f == 560 else -h // 2
        c = COLOURS.get(f, (f * 2654435761) & 0xFFFFFF)
        rects.append((-w // 2, top, w, h))
        data += [3, -w // 2, top, 6, c >> 16, (c & 0xFFFF) - (0x10000 if c & 0x8000 else 0), 11, w, h]
        ends.append(len(data))
    out = u(FRAMES)
    for r, e in zip(rects, ends):
        out += b"".join(u(v) for v in r) + u(e)
    out += b"".join(u(v) for v in data)
    return out + u(24) + b"".join(struct.pack(">H", 16) + b"/placeholder.png" for _ in range(24))


def clips():
    anims, nxt = [], 561
    for a in range(23):  # 4 directions of 2 frames each; 17..19 are the shell swaps
        groups = []
        for d in range(4):
            groups.append([nxt, nxt + 1])
        nxt = min(nxt + 2, FRAMES - 2)
        anims.append(groups)
    out = u(len(anims))
    for g in anims:
        out += u(len(g)) + b"".join(u(len(fs)) + b"".join(u(f) for f in fs) for fs in g)
    return out


def bin_all():
    out = u(1) + text("en") + text("English") + u(559) + u(560)  # locales
    out += u(0) + u(0)  # font: no frame records, then its closing short
    out += frames() + clips()
    out += u(len(SOUNDS)) + b"".join(struct.pack(">H", 9) + b"sound.mid" + struct.pack(">H", 10) +
                                     b"audio/midi" + struct.pack(">i?", p, l) for p, l in SOUNDS)
    out += u(len(NEEDS)) + b"".join(struct.pack(">ihbbi", n, 0, a, d, p) for n, a, d, p in NEEDS)
    out += u(len(ITEMS))
    for i, (name, need, amount) in enumerate(ITEMS):
        out += struct.pack(">iihh", 143 + i, 0, 0, 1) + struct.pack(">ib", need, amount)
    out += u(len(TASKS))
    for i in range(len(TASKS)):
        st = STEPS.get(i, [])
        out += u(len(st)) + b"".join(struct.pack(">iii", *t) for t in st)
    out += u(len(CHARACTERS)) + b"".join(struct.pack(">8i", *c[:5], *c[5]) for c in CHARACTERS)
    out += u(3)  # minigames: reel (type 0), shell (character 3), rhythm (character 1)
    out += struct.pack(">4ih", 0, 0, 269, 270, 1) + struct.pack(">ii", 0, 1)
    out += u(3) + b"".join(struct.pack(">ii", ms, limit) for ms, limit in ((600, 15000), (450, 12000), (300, 10000)))
    out += struct.pack(">4ih", 3, 0, 271, 272, 0) + u(0)
    out += struct.pack(">4ih", 1, 0, 273, 274, 0)
    out += u(3) + b"".join(struct.pack(">7i", *r) for r in ((0, 4, 800, 400, 10, 10, 30), (1, 5, 700, 350, 10, 12, 30), (2, 5, 600, 300, 8, 12, 35)))
    out += u(len(UPGRADES))
    for item, needs in UPGRADES:
        out += struct.pack(">ih", item, len(needs)) + b"".join(struct.pack(">ib", c, n) for c, n in needs)
    return out


# Levels: a 40 x 40 collision grid of 16-pixel cells, inside a 49 x 53 tile map that also covers
# the template tiles the level scripts copy from (x from -144, y from -208: tile 31, a hut). Its
# top-left corner holds the tiles the code writes, 37 (dug) and 175 (cleared), so the loader,
# which renders only the tiles a map holds, has an image for them.
LEVELS = [  # player start, objects (type, cell), zones (value, x0, y0, x1, y1), inclusive cells
    ((20, 20), [(1, 10, 25), (6, 8, 4), (7, 14, 3)],
     [(4, 9, 27, 11, 27), (50, 30, 8, 31, 9), (100, 26, 28, 27, 29), (101, 6, 6, 7, 7), (102, 14, 5, 15, 6),
      (103, 33, 20, 34, 21), (104, 20, 33, 21, 34), (105, 32, 32, 33, 33), (91, 22, 2, 23, 2),
      (92, 18, 2, 19, 2), (93, 26, 2, 27, 2), (94, 30, 2, 31, 2)]),
    ((20, 30), [(2, 10, 12)], [(4, 9, 14, 11, 14), (7, 30, 10, 31, 11), (90, 18, 2, 19, 2), (92, 22, 2, 23, 2),
                               (93, 26, 2, 27, 2), (94, 30, 2, 31, 2)]),
    ((20, 30), [(8, 25, 20)], [(4, 24, 22, 26, 22), (5, 11, 4, 16, 7), (114, 30, 30, 31, 31), (115, 34, 12, 35, 13),
                               (90, 18, 37, 19, 37), (91, 22, 37, 23, 37), (93, 26, 37, 27, 37), (94, 30, 37, 31, 37)]),
    ((20, 30), [(4, 10, 12)], [(4, 9, 14, 11, 14), (90, 18, 2, 19, 2), (91, 22, 2, 23, 2), (92, 26, 2, 27, 2),
                               (94, 30, 2, 31, 2)]),
    ((20, 32), [(3, 10, 25), (5, 30, 25)],
     [(5, 8, 10, 9, 11), (1, 20, 9, 25, 9), (1, 20, 16, 25, 16), (1, 25, 10, 25, 15), (1, 20, 10, 20, 15),
      (6, 22, 12, 23, 13), (4, 9, 27, 11, 27), (7, 29, 27, 31, 27), (90, 18, 2, 19, 2), (91, 22, 2, 23, 2),
      (92, 26, 2, 27, 2), (93, 30, 2, 31, 2)]),
    ((20, 20), [], [(90, 18, 2, 19, 2)])]
TILE = {0: 133, 1: 10, 4: 20, 5: 20, 6: 20, 7: 20, 50: 2}


def level_map(zones):
    coll = [[1 if min(x, y) < 2 or max(x, y) > 37 else 0 for x in range(40)] for y in range(40)]
    for v, x0, y0, x1, y1 in zones:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                coll[y][x] = v
    tiles = bytearray()
    for ty in range(53):
        for tx in range(49):
            x, y = tx - 9, ty - 13
            v = coll[y][x] if 0 <= x < 40 and 0 <= y < 40 else -1
            tiles.append(31 if v == -1 else TILE.get(v, 61 if v >= 100 else 90 if v >= 90 else 133))
    if zones is LEVELS[1][2]:  # the raft area setLevel1Walls shows once step 21 is done
        for ty in range(31, 36):
            for tx in range(31, 35):
                tiles[ty * 49 + tx] = 40
    tiles[0:2] = bytes([37, 175])
    out = u(0) + u(-136) + u(-200) + u(16) + u(16) + u(49) + u(53) + b"\0" + bytes(tiles)
    return out + u(40) + u(40) + struct.pack(">iibb", 0, 0, 1, 0) + bytes(v & 0xFF for row in coll for v in row)


def level_objects(start, objects):
    out = struct.pack(">B", 1 + len(objects)) + struct.pack(">Bhhb", 0, start[0] * 16 + 8, start[1] * 16 + 8, 0)
    return out + b"".join(struct.pack(">Bhhb", t, x * 16 + 8, y * 16 + 8, 0) for t, x, y in objects) + u(0)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def main():
    strings = [S.get(i, "") for i in range(max(S) + 1)]
    files = {"bin.all": bin_all(), "Strings_en.bin": u(len(strings)) + b"".join(text(s) for s in strings),
             "Font0.png": png(1, 1, (0, 0, 0)), "tmicon.png": png(8, 8, (240, 200, 60)),
             "placeholder.png": png(16, 16, (128, 128, 128))}
    chunks = [level_map(z) for _, _, z in LEVELS] + [level_objects(s, o) for s, o, _ in LEVELS]
    files["Levels.bin"] = u(len(chunks)) + b"".join(struct.pack(">i", len(c)) + c for c in chunks)
    track = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])  # one note
    files["sound.mid"] = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) +
                          track)
    for name, data in files.items():
        with open(OUT + name, "wb") as f:
            f.write(data)


main()

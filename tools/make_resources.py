#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the forms the code reads:
lang0-4.dat (156 readUTF strings from texts/langN.txt), levels.dat, Songs.dat (the
stories of texts/stories.txt), and blank placeholder art and silent songs.
Run it from anywhere: python3 tools/make_resources.py"""
import os
import random
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
RENDERER = open(os.path.join(ROOT, 'src', 'main', 'java', 'ScreenRenderer.java')).read()


def table(name):
    body = re.search(name + r'\s*=\s*\{([^}]*)\}', RENDERER).group(1)
    return [int(v) for v in body.replace('\n', ' ').split(',')]


def glyph(c):
    # ScreenRenderer.charToGlyphIndex, which reads the texts.
    o = ord(c)
    if 33 <= o <= 94:
        return o - 33
    if c == ' ':
        return 67
    if 123 <= o <= 126:
        return o - 60
    if 0xBF <= o <= 0xDF:
        return o - 119
    special = {0xA1: 68, 0xA9: 69, 0xAE: 70, 0xB4: 71}
    if o in special:
        return special[o]
    raise ValueError('no glyph for %r' % c)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def languages():
    for n in range(5):
        lines = open(os.path.join(HERE, 'texts', 'lang%d.txt' % n), encoding='utf-8').read().split('\n')[:156]
        assert len(lines) == 156, n
        data = b''
        for line in lines:
            for c in line:
                glyph(c)
            raw = line.encode('utf-8')
            data += struct.pack('>H', len(raw)) + raw
        write('lang%d.dat' % n, data)


def layout(level):
    # 10x10 cells [x][y]: 0 plain, 1 joker, 2 stone, 3 hard stone; mirrored left to right.
    cells = [[0] * 10 for _ in range(10)]
    if level == 2:
        for x, y in ((4, 4), (4, 5)):
            cells[x][y] = cells[9 - x][y] = 2
        return cells
    rnd = random.Random(level)
    wanted = [2] * (1 + level // 6) + [3] * ((level - 8) // 8 if level >= 14 else 0) + [1] * (1 + (level >= 20))
    for cell in wanted:
        while True:
            x, y = rnd.randrange(5), rnd.randrange(10)
            if cells[x][y] == 0:
                cells[x][y] = cells[9 - x][y] = cell
                break
    return cells


def levels():
    offsets = table('levelOffsets')
    data = b''
    for level in range(44):
        assert len(data) == offsets[level], level
        versus = level >= 42
        colours = range(28, 34 if 21 <= level <= 41 else 33)
        if versus:
            goals = [(c, 12 if level == 42 else 18) for c in colours]
        else:
            goals = [(c, 5 + level // 4 + (i * 3) % 5) for i, c in enumerate(colours)]
        if level in (0, 1, 3) or versus:
            record = [0]
        else:
            flat = [v for column in layout(level) for v in column]
            record = [1] + [flat[i] << 6 | flat[i + 1] << 4 | flat[i + 2] << 2 | flat[i + 3] for i in range(0, 100, 4)]
        record += [len(goals)] + [v for goal in goals for v in goal]
        data += bytes(record)
    assert len(data) == 1545
    # The map: two points a stage, the stage and then the dot on the way to the next.
    stages = []
    for s in range(43):
        row, col = s // 7, s % 7
        stages.append((8 + 26 * (col if row % 2 == 0 else 6 - col), 36 + 20 * row))
    for s in range(42):
        (x, y), (nx, ny) = stages[s], stages[s + 1]
        data += bytes([x, y, (x + nx) // 2, (y + ny) // 2])
    write('levels.dat', data)


def stories():
    offsets = table('songOffsets')
    data = b''
    for k, story in enumerate(open(os.path.join(HERE, 'texts', 'stories.txt'), encoding='utf-8').read().splitlines()):
        words = story.split()
        size = offsets[k + 1] - offsets[k]
        text = bytes(glyph(c) for c in story)
        record = bytes([len(words)]) + b''.join(struct.pack('>i', 1000 + 350 * i) for i in range(len(words))) + text
        pad = size - len(record)
        assert 0 <= pad < 10, (k, pad)
        data += record + bytes([glyph('|')]) * pad
    write('Songs.dat', data)


def png(width, height):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    rows = (b'\0' + b'\0' * 4 * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def art():
    fonts = re.search(r'glyphAdvances = \{(.*?)\};', RENDERER, re.S).group(1)
    small, big = [int(row.split(',')[-1]) for row in re.findall(r'\{([^{}]*)\}', fonts)]
    sizes = {'logo': (176, 208), 'splash': (176, 208), 'frame': (200, 150), 'statue': (30, 150),
             'symbols': (195, 234), 'map': (170, 140), 'gradiant': (172, 161),
             'fontbig': (big, 4 * 14), 'fontsmall': (small, 4 * 11)}
    for name, (w, h) in sizes.items():
        write(name + '.png', png(w, h))


def songs():
    # One silent beat: a tempo, then the end of the track.
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x2F, 0])
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in re.findall(r'"/(\w+)\.mid"', open(os.path.join(ROOT, 'src', 'main', 'java', 'SoundPlayer.java')).read()):
        write(name + '.mid', midi)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    languages()
    levels()
    stories()
    art()
    songs()

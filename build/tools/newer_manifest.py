#!/usr/bin/env python3
"""Manifest attributes and flag values newer than aapt 1's framework (API 29), put into the built manifest afterwards.

usage: newer_manifest.py lower MERGED_MANIFEST AAPT_MANIFEST      (before aapt: a copy without them, for aapt 1)
       newer_manifest.py patch MERGED_MANIFEST RESOURCES_AP_ R_TXT (after aapt and remap_types: into the binary one)
aapt 1 rejects android:dataExtractionRules (API 31) and the foregroundServiceType values camera, microphone (API 30)
and specialUse (API 34). 'lower' leaves them out of the manifest aapt compiles; 'patch' walks the merged manifest and
the compiled AndroidManifest.xml of the .ap_ side by side (aapt keeps the elements' order) and writes them there by
their numeric ids: a new attribute (its name appended to the string pool, its id to the resource map, placed in id
order) or the missing bits of a flags value. Android's package parser then reads them as written.
"""
import re, shutil, struct, sys, zipfile, xml.etree.ElementTree as ET

A = 'http://schemas.android.com/apk/res/android'
NEWER_ATTRS = {'dataExtractionRules': 0x0101063e}                       # name -> android.R.attr id (reference value)
NEWER_FLAGS = {'foregroundServiceType': {'camera': 0x40, 'microphone': 0x80, 'specialUse': 0x40000000}}


def lower(src, out):
    ET.register_namespace('android', A)
    root = ET.parse(src).getroot()
    for e in root.iter():
        for n in NEWER_ATTRS:
            e.attrib.pop(f'{{{A}}}{n}', None)
        for n, newer in NEWER_FLAGS.items():
            v = e.get(f'{{{A}}}{n}')
            if v is not None:
                e.set(f'{{{A}}}{n}', '|'.join(f for f in v.split('|') if f not in newer))
    ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)


def read_pool(buf, off):
    typ, hsz, size, count, styles, flags, sstart, _ = struct.unpack_from('<HHIIIIII', buf, off)
    assert typ == 0x0001 and styles == 0 and not flags & 0x100, 'expects a UTF-16 string pool without styles'
    out = []
    for i in range(count):
        p = off + sstart + struct.unpack_from('<I', buf, off + hsz + 4 * i)[0]
        n = struct.unpack_from('<H', buf, p)[0]; p += 2
        if n & 0x8000:
            n = ((n & 0x7fff) << 16) | struct.unpack_from('<H', buf, p)[0]; p += 2
        out.append(buf[p:p + 2 * n].decode('utf-16-le'))
    return out, flags


def write_pool(strings, flags):
    data, offs = bytearray(), []
    for s in strings:
        offs.append(len(data))
        b = s.encode('utf-16-le'); n = len(b) // 2
        data += struct.pack('<HH', 0x8000 | n >> 16, n & 0xffff) if n > 0x7fff else struct.pack('<H', n)
        data += b + b'\0\0'
    data += b'\0' * (-len(data) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack('<HHIIIIII', 1, 28, start + len(data), len(strings), 0, flags, start, 0) + \
        b''.join(struct.pack('<I', o) for o in offs) + data


def patch_axml(data, elements, rids):
    """elements: the merged manifest's elements in document order; rids: R.txt 'type/name' -> id."""
    buf = bytes(data)
    off = struct.unpack_from('<HHI', buf, 0)[1]
    chunks = []
    while off < len(buf):
        csize = struct.unpack_from('<HHI', buf, off)[2]
        chunks.append(bytearray(buf[off:off + csize])); off += csize
    pool_i = next(i for i, c in enumerate(chunks) if struct.unpack_from('<H', c)[0] == 0x0001)
    map_i = next(i for i, c in enumerate(chunks) if struct.unpack_from('<H', c)[0] == 0x0180)
    strings, flags = read_pool(chunks[pool_i], 0)
    resmap = list(struct.unpack_from(f'<{(len(chunks[map_i]) - 8) // 4}I', chunks[map_i], 8))
    android_ns = strings.index(A)
    starts = [i for i, c in enumerate(chunks) if struct.unpack_from('<H', c)[0] == 0x0102]
    assert len(starts) == len(elements), f'{len(starts)} compiled elements, {len(elements)} in the manifest'
    done = []
    for ci, e in zip(starts, elements):
        c = chunks[ci]; chsz = struct.unpack_from('<H', c, 2)[0]
        astart, asize, acount = struct.unpack_from('<HHH', c, chsz + 8)
        attrs = [bytearray(c[chsz + astart + k * asize:chsz + astart + (k + 1) * asize]) for k in range(acount)]
        ids = [resmap[a] if (a := struct.unpack_from('<I', x, 4)[0]) < len(resmap) else 0 for x in attrs]
        for name, rid in NEWER_ATTRS.items():
            v = e.get(f'{{{A}}}{name}')
            if v is None or rid in ids:
                continue
            ref = rids[v.lstrip('@')]
            strings.append(name); resmap += [0] * (len(strings) - 1 - len(resmap)) + [rid]
            at = next((k for k, x in enumerate(ids) if x == 0 or x > rid), len(ids))
            attrs.insert(at, bytearray(struct.pack('<IIIHBBI', android_ns, len(strings) - 1, 0xffffffff, 8, 0, 0x01, ref)))
            ids.insert(at, rid)
            done.append(f'{name}={v}')
        for name, newer in NEWER_FLAGS.items():
            v = e.get(f'{{{A}}}{name}')
            bits = sum(newer.get(f, 0) for f in (v or '').split('|'))
            k = next((k for k, x in enumerate(attrs) if strings[struct.unpack_from('<I', x, 4)[0]] == name), None) \
                if bits else None
            if k is not None:
                struct.pack_into('<I', attrs[k], 16, struct.unpack_from('<I', attrs[k], 16)[0] | bits)
                done.append(f'{e.get(f"{{{A}}}name")}: {name}={v}')
        head = bytearray(c[:chsz + astart])
        struct.pack_into('<H', head, chsz + 12, len(attrs))
        body = head + b''.join(attrs) + c[chsz + astart + acount * asize:]
        struct.pack_into('<I', body, 4, len(body))
        chunks[ci] = body
    chunks[pool_i] = bytearray(write_pool(strings, flags))
    chunks[map_i] = bytearray(struct.pack('<HHI', 0x0180, 8, 8 + 4 * len(resmap)) + struct.pack(f'<{len(resmap)}I', *resmap))
    body = b''.join(chunks)
    return struct.pack('<HHI', 0x0003, 8, 8 + len(body)) + body, done


def patch(manifest, ap, rtxt):
    elements = list(ET.parse(manifest).getroot().iter())
    rids = {f'{t}/{n}': int(v, 16) for t, n, v in re.findall(r'^int (\w+) (\w+) (0x[0-9a-f]+)$', open(rtxt).read(), re.M)}
    tmp = ap + '.tmp'
    with zipfile.ZipFile(ap) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == 'AndroidManifest.xml':
                data, done = patch_axml(data, elements, rids)
            zout.writestr(info, data)
    shutil.move(tmp, ap)
    print(f'newer_manifest: {"; ".join(done) or "nothing to add"}')


if __name__ == '__main__':
    {'lower': lower, 'patch': patch}[sys.argv[1]](*sys.argv[2:])

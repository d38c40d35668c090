#!/usr/bin/env python3
"""Moves the array resources of a packaged resource file to type id 0x01.

R.java gives arrays the ids 0x7f01xxxx, while aapt 1 keeps type id 0x01 for attributes. So
res/values/public.xml pins arrays to type 0x0a, and this step renumbers them in the packaged
file: the type chunks of the resource table (dropping aapt's empty attr type), the type name pool
and every reference value.
Usage: array_type_id.py resources.ap_
"""
import struct, sys, zipfile

FROM, TO = 0x0a, 0x01
REF_FROM = bytes([0x08, 0x00, 0x00, 0x01])  # Res_value: size 8, res0, TYPE_REFERENCE


def patch_refs(data):
    out = bytearray(data)
    i = out.find(REF_FROM)
    while i >= 0:
        if out[i + 6] == FROM and out[i + 7] == 0x7f:
            out[i + 6] = TO
        i = out.find(REF_FROM, i + 1)
    return out


def patch_table(data):
    out = patch_refs(data)
    pos = struct.unpack_from('<H', out, 2)[0]
    while pos < len(out):
        ctype, hsize, size = struct.unpack_from('<HHI', out, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', out, pos + 268)[0]
            count = struct.unpack_from('<I', out, type_strings + 8)[0]
            offsets = type_strings + struct.unpack_from('<H', out, type_strings + 2)[0]
            if count >= FROM:
                a, b = offsets + 4 * (TO - 1), offsets + 4 * (FROM - 1)
                out[a:a + 4], out[b:b + 4] = out[b:b + 4], out[a:a + 4]
            child = pos + hsize
            while child < pos + size:
                t, _, s = struct.unpack_from('<HHI', out, child)
                if t == 0x0202 and out[child + 8] == TO:
                    # aapt's empty attr type spec gives way to the arrays
                    del out[child:child + s]
                    size -= s
                    struct.pack_into('<I', out, pos + 4, size)
                    struct.pack_into('<I', out, 4, len(out))
                    continue
                if t in (0x0201, 0x0202) and out[child + 8] == FROM:
                    out[child + 8] = TO
                child += s
        pos += size
    return bytes(out)


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = patch_table(data)
            elif info.filename.endswith('.xml'):
                data = bytes(patch_refs(data))
            z.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])

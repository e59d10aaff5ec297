#!/usr/bin/env python3
# Makes SAMPLE data (not real coverage) in the layout PhoneLocation reads:
# src/main/assets/anlocation.db, big-endian. Run from the repository root.
import struct

NAMES = ["北京", "上海", "广州", "杭州", "深圳"]  # record value i means NAMES[i - 1]
CODES = {10: 1, 20: 3, 21: 2, 571: 4, 755: 5}  # area code without its leading 0
GROUPS = [138, 139]
MOBILE = [(1380000, 1384999, 1), (1385000, 1389999, 2),
          (1390000, 1394999, 3), (1395000, 1399999, 5)]

out = struct.pack(">ih", 1, len(NAMES))
out += b"".join(n.ljust(20).encode("utf-16-be") for n in NAMES).ljust(1000 * 40, b"\0")
out += bytes([len(GROUPS)]) + bytes(GROUPS).ljust(100, b"\0")
out += struct.pack(">1000h", *(CODES.get(c, 0) for c in range(1000)))
for g in GROUPS:
    rec = [0] * 10000
    for lo, hi, name in MOBILE:
        for p in range(lo, hi + 1):
            if p // 10000 == g:
                rec[p % 10000] = name
    out += struct.pack(">10000h", *rec)
with open("src/main/assets/anlocation.db", "wb") as f:
    f.write(out)

meta:
  id: point
  endian: le
seq:
  - id: x
    type: s4
  - id: y
    type: s4

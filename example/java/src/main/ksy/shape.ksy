meta:
  id: shape
  endian: le
  imports:
    - /point
seq:
  - id: num_points
    type: u2
  - id: points
    type: point
    repeat: expr
    repeat-expr: num_points

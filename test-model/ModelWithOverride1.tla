---- MODULE ModelWithOverride1 ----
EXTENDS Naturals
VARIABLE Counter

MyAdd(a, b) == a + b + 10

Init == Counter = 0
Next == Counter' = MyAdd(Counter, 1)
Inv == Counter < 50
====

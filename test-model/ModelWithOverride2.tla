---- MODULE ModelWithOverride2 ----
EXTENDS Naturals
VARIABLE Counter

MyAdd(a, b) == a + b + 20

Init == Counter = 0
Next == Counter' = MyAdd(Counter, 1)
Inv == Counter < 50
====

var PATCHED = 2;

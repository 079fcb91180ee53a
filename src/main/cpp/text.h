// Text helpers for the Belvonor engine: UTF-8 / UTF-16 / UTF-32 conversion and a small
// case table. All engine strings are UTF-8; matching works on folded (lower-case) UTF-32.
#pragma once

#include <cstddef>
#include <string>

namespace belvonor {

// Invalid UTF-8 bytes decode as U+FFFD.
std::u32string toU32(const std::string& utf8);
std::string toUtf8(const std::u32string& text);
bool isValidUtf8(const std::string& utf8);

// UTF-16 as Java uses it; characters above U+FFFF become surrogate pairs. A lone surrogate
// decodes as U+FFFD.
std::u16string toU16(const std::string& utf8);
std::string utf16ToUtf8(const char16_t* text, size_t length);

// Case mapping for Latin, Greek and Cyrillic letters; other characters are left as they are.
// Each mapping is one character to one character, so lengths and indexes never change.
char32_t toLower(char32_t c);
char32_t toUpper(char32_t c);
std::u32string fold(const std::u32string& text);

// Rough letter test: ASCII letters and most characters from U+00C0 that are not punctuation or
// symbols. Digits are not letters.
bool isLetter(char32_t c);
bool isDigit(char32_t c);

// Number of UTF-16 units needed for the first `count` characters of text.
int utf16Length(const std::u32string& text, size_t count);

}  // namespace belvonor

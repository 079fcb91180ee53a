#include "engine.h"

#include <algorithm>
#include <cmath>
#include <fstream>
#include <iterator>

#include "text.h"

namespace belvonor {

namespace {

const size_t MAX_RESULTS = 30;    // results returned by one expansion
const size_t TURBO_BEST = 5;      // turbo-only matches kept with turbo 1
const double GC_THRESHOLD = 0.1;  // gcDict drops words whose decayed weight is below this

struct Setting {
  const char* key;
  const char* defaultValue;
  const char* description;
};

const Setting SETTINGS[] = {
    {"context", "", "Text before the cursor; its last word selects context pairs"},
    {"shift", "0", "Shift state: 0 unknown, 1 off, 3 capitalise first letter, 4 all capitals"},
    {"turbo", "0", "0 completions only, 1 also the best abbreviated matches, 2 all of them"},
    {"debug", "0", "1 explains how each result was found and scored, 0 leaves it empty"},
    {"half-life", "5000", "Learned words after which a user word's weight has halved"},
};

const Setting& findSetting(const std::string& key) {
  for (const Setting& s : SETTINGS)
    if (key == s.key) return s;
  throw Error("unknown setting: " + key);
}

bool isOneOf(const std::string& value, std::initializer_list<const char*> allowed) {
  for (const char* a : allowed)
    if (value == a) return true;
  return false;
}

// Parses a positive whole number; returns 0 if the text is not one.
long long parsePositive(const std::string& value) {
  if (value.empty() || value.size() > 15) return 0;
  long long n = 0;
  for (char c : value) {
    if (c < '0' || c > '9') return 0;
    n = n * 10 + (c - '0');
  }
  return n;
}

struct Counter {
  const char* key;
  const char* description;
};

const Counter TELEMETRY[] = {
    {"expansions", "Expansions run"},
    {"expansions-interrupted", "Expansions stopped by interrupt"},
    {"words-learned", "Words learned into the user dictionary"},
};

// One key press of the input: the characters it may stand for (lower case) with their
// probabilities, and the character shown for it.
struct Option {
  char32_t c;
  double p;
};
struct Position {
  std::vector<Option> options;
  char32_t typed = 0;
};

bool readNumber(const std::u32string& in, size_t& i, long& value) {
  size_t start = i;
  value = 0;
  while (i < in.size() && isDigit(in[i]) && i - start < 6)
    value = value * 10 + (in[i++] - '0');
  return i > start;
}

// Parses an option group "[c1p1,c2p2,...]" starting at in[i] == '['. Each option is a character,
// or "(code)" for codes up to space, followed by its probability in percent. On success, moves
// i past the group.
bool parseGroup(const std::u32string& in, size_t& i, Position& pos) {
  size_t j = i + 1;
  while (j < in.size()) {
    char32_t c = in[j++];
    long number;
    if (c == '(') {
      size_t k = j;
      if (readNumber(in, k, number) && k + 1 < in.size() && in[k] == ')' && isDigit(in[k + 1])) {
        c = static_cast<char32_t>(number);
        j = k + 1;
      }
    }
    if (!readNumber(in, j, number) || j >= in.size()) return false;
    if (pos.options.empty()) pos.typed = c;
    pos.options.push_back({toLower(c), number / 100.0});
    if (in[j] == ']') {
      i = j + 1;
      return true;
    }
    if (in[j++] != ',') return false;
  }
  return false;
}

// A '[' that does not start a well-formed group stands for itself.
std::vector<Position> parseInput(const std::u32string& in) {
  std::vector<Position> positions;
  for (size_t i = 0; i < in.size();) {
    Position pos;
    if (in[i] == '[' && parseGroup(in, i, pos)) {
      positions.push_back(pos);
    } else {
      positions.push_back({{{toLower(in[i]), 1.0}}, in[i]});
      ++i;
    }
  }
  return positions;
}

double matchChar(const Position& pos, char32_t c) {
  double best = 0;
  for (const Option& o : pos.options)
    if (o.c == c && o.p > best) best = o.p;
  return best;
}

// Probability that the (folded) word starts with the input; 0 if it does not.
double prefixProb(const std::vector<Position>& in, const std::u32string& word) {
  if (in.size() > word.size()) return 0;
  double p = 1;
  for (size_t i = 0; i < in.size() && p > 0; ++i)
    p *= matchChar(in[i], word[i]);
  return p;
}

// Probability that the word holds the input's characters in order, the first one at its start;
// end is set to the index after the last matched character.
double subsequenceProb(const std::vector<Position>& in, const std::u32string& word, size_t& end) {
  if (in.empty() || word.empty()) return 0;
  double p = matchChar(in[0], word[0]);
  size_t j = 1;
  for (size_t i = 1; i < in.size() && p > 0; ++i) {
    while (j < word.size() && matchChar(in[i], word[j]) == 0)
      ++j;
    if (j == word.size()) return 0;
    p *= matchChar(in[i], word[j++]);
  }
  end = j;
  return p;
}

std::u32string applyShift(std::u32string text, int shift) {
  if (shift == 3 && !text.empty()) text[0] = toUpper(text[0]);
  if (shift == 4)
    for (char32_t& c : text)
      c = toUpper(c);
  return text;
}

// Shift 3 and 4 stand; below 3, a capital typed first capitalises the first letter as 3 does.
int shiftFor(int shift, char32_t first) { return shift < 3 && toLower(first) != first ? 3 : shift; }

std::string foldUtf8(const std::string& text) { return toUtf8(fold(toU32(text))); }

// The word stored in dict that equals `word`, exactly or else ignoring case; null if none.
const std::string* findWord(const Dict& dict, const std::string& word) {
  auto it = dict.words.find(word);
  if (it != dict.words.end()) return &it->first;
  std::u32string folded = fold(toU32(word));
  for (const auto& w : dict.words)
    if (w.second.folded == folded) return &w.first;
  return nullptr;
}

// Like findWord, for the abbreviation map (by key) or one of its word sets.
const std::string& keyOf(const std::string& s) { return s; }
template <typename V>
const std::string& keyOf(const std::pair<const std::string, V>& p) {
  return p.first;
}

template <typename Container>
auto findFolded(Container& c, const std::string& text) -> decltype(c.begin()) {
  auto it = c.find(text);
  if (it != c.end()) return it;
  std::string folded = foldUtf8(text);
  for (it = c.begin(); it != c.end(); ++it)
    if (foldUtf8(keyOf(*it)) == folded) return it;
  return c.end();
}

// Removes the pairs naming removed words: as the following word, or as the previous word when
// no remaining word has the same lower-case form.
void removePairsNaming(Dict& dict, const std::set<std::string>& removed) {
  std::set<std::u32string> remaining;
  for (const auto& w : dict.words)
    remaining.insert(w.second.folded);
  std::set<std::string> gonePrevious;
  for (const std::string& w : removed)
    if (remaining.count(fold(toU32(w))) == 0) gonePrevious.insert(foldUtf8(w));
  for (auto it = dict.pairs.begin(); it != dict.pairs.end();) {
    if (gonePrevious.count(it->first) == 0)
      for (const std::string& w : removed)
        it->second.erase(w);
    if (gonePrevious.count(it->first) || it->second.empty())
      it = dict.pairs.erase(it);
    else
      ++it;
  }
}

void checkText(const std::string& text, const char* what) {
  if (text.find_first_of("\t\n") != std::string::npos)
    throw Error(std::string(what) + " may not hold a tab or a line break");
}

// A result before it is written out: the word, where it was found and how well it matched.
struct Candidate {
  Candidate() = default;
  Candidate(const std::string& w, int f, double p, size_t length, const char* h)
      : word(w), flags(f), prob(p), matchLen(length), how(h) {}

  std::string word;
  int flags = 0;
  double prob = 0;
  size_t matchLen = 0;  // characters of the word matched by the input
  const char* how = "";     // how it was found, for the debug text
  double user = 0, main = 0, pair = 0;  // weights that make up the score
  double score = 0;
};

void sortByScore(std::vector<Candidate>& list) {
  std::stable_sort(list.begin(), list.end(), [](const Candidate& a, const Candidate& b) {
    if (a.score != b.score) return a.score > b.score;
    return a.word < b.word;
  });
}

std::vector<Candidate> values(const std::map<std::string, Candidate>& m) {
  std::vector<Candidate> list;
  for (const auto& entry : m)
    list.push_back(entry.second);
  return list;
}

}  // namespace

Engine::Engine() {
  for (const Setting& s : SETTINGS)
    settings_[s.key] = s.defaultValue;
}

// --- dictionaries ---

Dict& Engine::dict(const std::string& id) {
  auto it = dicts_.find(id);
  if (it == dicts_.end()) throw Error("no dictionary with id \"" + id + "\"");
  return it->second;
}

const Dict* Engine::mainDict() const {
  auto it = dicts_.find(mainId_);
  return mainId_.empty() || it == dicts_.end() ? nullptr : &it->second;
}

const Dict* Engine::userDict() const {
  auto it = dicts_.find(userId_);
  return userId_.empty() || it == dicts_.end() ? nullptr : &it->second;
}

Dict& Engine::selectedUserDict() {
  if (userId_.empty()) throw Error("no user dictionary selected");
  return dict(userId_);
}

void Engine::newDict(const std::string& id) {
  if (id.empty()) throw Error("empty dictionary id");
  if (dicts_.count(id)) throw Error("dictionary id \"" + id + "\" already in use");
  dicts_[id] = Dict();
}

void Engine::loadDict(const std::string& id, const std::string& fileName) {
  std::ifstream in(fileName, std::ios::binary);
  if (!in) throw Error("cannot open " + fileName);
  std::string data((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
  if (in.bad()) throw Error("cannot read " + fileName);
  loadDict(id, fileName, data.data(), data.size());
}

void Engine::loadDict(const std::string& id, const std::string& label, const char* data,
                      size_t length) {
  if (id.empty()) throw Error("empty dictionary id");
  if (dicts_.count(id)) throw Error("dictionary id \"" + id + "\" already in use");
  dicts_[id] = parseDict(data, length, label);
}

void Engine::saveDict(const std::string& id, const std::string& fileName) const {
  auto it = dicts_.find(id);
  if (it == dicts_.end()) throw Error("no dictionary with id \"" + id + "\"");
  std::ofstream out(fileName, std::ios::binary | std::ios::trunc);
  out << formatDict(it->second);
  out.close();
  if (!out) throw Error("cannot write " + fileName);
}

void Engine::unloadDict(const std::string& id) {
  dict(id);
  dicts_.erase(id);
  if (mainId_ == id) mainId_.clear();
  if (userId_ == id) userId_.clear();
}

void Engine::selectDict(const std::string& mainId, const std::string& userId) {
  if (!mainId.empty()) dict(mainId);
  if (!userId.empty()) dict(userId);
  mainId_ = mainId;
  userId_ = userId;
}

void Engine::gcDict(const std::string& id) {
  Dict& d = dict(id);
  std::set<std::string> linked;
  for (const auto& a : d.abbrevs)
    linked.insert(a.second.begin(), a.second.end());
  std::set<std::string> removed;
  for (auto it = d.words.begin(); it != d.words.end();) {
    if (decayed(d, it->second) < GC_THRESHOLD && linked.count(it->first) == 0) {
      removed.insert(it->first);
      it = d.words.erase(it);
    } else {
      ++it;
    }
  }
  removePairsNaming(d, removed);
}

// --- weights ---

long long Engine::halfLife() const { return parsePositive(setting("half-life")); }

double Engine::decayed(const Dict& d, const WordEntry& entry) const {
  double age = static_cast<double>(std::max(0LL, d.tick - entry.tick));
  return entry.weight * std::pow(0.5, age / static_cast<double>(halfLife()));
}

double Engine::userWeight(const std::string& word) const {
  const Dict* user = userDict();
  if (!user) return 0;
  auto it = user->words.find(word);
  return it == user->words.end() ? 0 : decayed(*user, it->second);
}

// Main dictionaries are language packs: their weights do not decay.
double Engine::mainWeight(const std::string& word) const {
  const Dict* main = mainDict();
  if (!main) return 0;
  auto it = main->words.find(word);
  return it == main->words.end() ? 0 : it->second.weight;
}

int Engine::wordFlags(const std::string& word) const {
  int flags = 0;
  if (mainDict() && mainDict()->words.count(word)) flags |= MAIN_WORDS;
  if (userDict() && userDict()->words.count(word)) flags |= USER_WORDS;
  return flags;
}

double Engine::pairWeight(const std::string& previous, const std::string& word) const {
  double weight = 0;
  for (const Dict* d : {mainDict(), userDict()}) {
    if (!d || previous.empty()) continue;
    auto p = d->pairs.find(previous);
    if (p == d->pairs.end()) continue;
    auto w = p->second.find(word);
    if (w != p->second.end()) weight += w->second;
  }
  return weight;
}

// The last word of the context setting, in lower case: letters and digits, with inner
// apostrophes and hyphens ("can't", "well-known").
std::string Engine::contextWord() const {
  std::u32string context = toU32(setting("context"));
  auto wordChar = [](char32_t c) { return isLetter(c) || isDigit(c); };
  size_t end = context.size();
  while (end > 0 && !wordChar(context[end - 1]))
    --end;
  size_t start = end;
  while (start > 0 && (wordChar(context[start - 1]) || context[start - 1] == '\'' ||
                       context[start - 1] == '-'))
    --start;
  while (start < end && !wordChar(context[start]))
    ++start;
  return toUtf8(fold(context.substr(start, end - start)));
}

// --- learning and editing ---

void Engine::useWord(const std::string& word, const std::string& abbrev, bool inContext) {
  Dict& user = selectedUserDict();
  if (word.empty()) throw Error("empty word");
  checkText(word, "a word");
  checkText(abbrev, "an abbreviation");

  // The keyboard learns the text of the suggestion picked; when the shift setting or a capital
  // typed first capitalised it ("Hello" for "hello"), the known word is learned, not a new one.
  std::string learned = word;
  const int shift = shiftFor(std::stoi(setting("shift")), toU32(word)[0]);
  if (inContext && (shift == 3 || shift == 4) && !user.words.count(word) &&
      !(mainDict() && mainDict()->words.count(word))) {
    for (const Dict* d : {userDict(), mainDict()}) {
      const std::string* known = d ? findWord(*d, word) : nullptr;
      if (known && toUtf8(applyShift(toU32(*known), shift)) == word) {
        learned = *known;
        break;
      }
    }
  }

  user.tick++;
  WordEntry& entry = user.words[learned];
  if (entry.folded.empty()) {
    entry.folded = fold(toU32(learned));
    entry.tick = user.tick;
  }
  entry.weight = decayed(user, entry) + 1;
  entry.tick = user.tick;
  if (!abbrev.empty()) user.abbrevs[abbrev].insert(learned);
  if (inContext) {
    std::string previous = contextWord();
    if (!previous.empty()) user.pairs[previous][learned] += 1;
  }
  ++wordsLearned_;
}

// The word is looked up exactly, or else ignoring case (a suggestion's text may have been
// capitalised by the shift setting).
void Engine::delWord(const std::string& word) {
  Dict& user = selectedUserDict();
  const std::string* found = findWord(user, word);
  if (!found) throw Error("word not in the user dictionary: " + word);
  std::string w = *found;
  user.words.erase(w);
  for (auto it = user.abbrevs.begin(); it != user.abbrevs.end();) {
    it->second.erase(w);
    it = it->second.empty() ? user.abbrevs.erase(it) : std::next(it);
  }
  removePairsNaming(user, {w});
}

void Engine::delAbbrev(const std::string& abbrev, const std::string& word) {
  Dict& user = selectedUserDict();
  auto a = findFolded(user.abbrevs, abbrev);
  if (a != user.abbrevs.end()) {
    auto w = findFolded(a->second, word);
    if (w != a->second.end()) {
      a->second.erase(w);
      if (a->second.empty()) user.abbrevs.erase(a);
      return;
    }
  }
  throw Error("abbreviation not in the user dictionary: " + abbrev + " -> " + word);
}

int Engine::queryWord(const std::string& word) const {
  int flags = 0;
  if (mainDict() && findWord(*mainDict(), word)) flags |= MAIN_WORDS;
  if (userDict() && findWord(*userDict(), word)) flags |= USER_WORDS;
  return flags;
}

int Engine::queryAbbrev(const std::string& word, const std::string& abbrev) const {
  std::string a = foldUtf8(abbrev);
  std::string w = foldUtf8(word);
  auto links = [&](const Dict* d) {
    if (!d) return false;
    for (const auto& entry : d->abbrevs)
      if (foldUtf8(entry.first) == a)
        for (const std::string& linked : entry.second)
          if (foldUtf8(linked) == w) return true;
    return false;
  };
  return (links(mainDict()) ? MAIN_ABBREVS : 0) | (links(userDict()) ? USER_ABBREVS : 0);
}

// Sorted as Java's String.compareTo sorts their toString(): by UTF-16 code units.
void Engine::dumpUserDict(std::vector<std::pair<std::string, int>>& words,
                          std::vector<std::pair<std::string, std::string>>& abbrevs) const {
  const Dict* user = userDict();
  if (!user) throw Error("no user dictionary selected");
  for (const auto& w : user->words)
    words.emplace_back(w.first, wordFlags(w.first));
  for (const auto& a : user->abbrevs)
    for (const std::string& w : a.second)
      abbrevs.emplace_back(a.first, w);
  std::sort(words.begin(), words.end(),
            [](const auto& x, const auto& y) { return toU16(x.first) < toU16(y.first); });
  std::sort(abbrevs.begin(), abbrevs.end(), [](const auto& x, const auto& y) {
    return toU16(x.first + " -> " + x.second) < toU16(y.first + " -> " + y.second);
  });
}

// --- settings and telemetry ---

std::vector<std::string> Engine::settingKeys() const {
  std::vector<std::string> keys;
  for (const Setting& s : SETTINGS)
    keys.push_back(s.key);
  return keys;
}

std::string Engine::setting(const std::string& key) const {
  findSetting(key);
  return settings_.at(key);
}

std::string Engine::settingDefault(const std::string& key) const {
  return findSetting(key).defaultValue;
}

std::string Engine::settingDescription(const std::string& key) const {
  return findSetting(key).description;
}

void Engine::setSetting(const std::string& key, const std::string& value) {
  findSetting(key);
  bool ok = true;
  if (key == "shift") ok = isOneOf(value, {"0", "1", "3", "4"});
  if (key == "turbo") ok = isOneOf(value, {"0", "1", "2"});
  if (key == "debug") ok = isOneOf(value, {"0", "1"});
  if (key == "half-life") ok = parsePositive(value) > 0;
  if (!ok) throw Error("bad value for " + key + ": \"" + value + "\"");
  settings_[key] = value;
}

void Engine::resetSetting(const std::string& key) { settings_[key] = settingDefault(key); }

std::vector<std::string> Engine::telemetryKeys() const {
  std::vector<std::string> keys;
  for (const Counter& c : TELEMETRY)
    keys.push_back(c.key);
  return keys;
}

std::string Engine::telemetry(const std::string& key) const {
  if (key == "expansions") return std::to_string(expansions_);
  if (key == "expansions-interrupted") return std::to_string(expansionsInterrupted_);
  if (key == "words-learned") return std::to_string(wordsLearned_);
  throw Error("unknown telemetry key: " + key);
}

std::string Engine::telemetryDescription(const std::string& key) const {
  for (const Counter& c : TELEMETRY)
    if (key == c.key) return c.description;
  throw Error("unknown telemetry key: " + key);
}

// --- expansion ---

void Engine::interrupt() { interrupted_ = true; }

bool Engine::expand(const std::string& input, std::vector<Result>& results) {
  interrupted_ = false;
  ++expansions_;
  results.clear();
  auto stopped = [this] {
    if (!interrupted_) return false;
    ++expansionsInterrupted_;
    return true;
  };

  const std::vector<Position> in = parseInput(toU32(input));
  const Dict* main = mainDict();
  const Dict* user = userDict();
  const std::string previous = contextWord();
  const int turbo = std::stoi(setting("turbo"));

  std::vector<Candidate> generated;
  std::map<std::string, Candidate> abbrevHits;  // one entry per word, reached from either dictionary
  std::vector<Candidate> wordHits, turboHits;

  if (in.empty()) {
    // Words that followed the context's last word.
    for (const Dict* d : {main, user}) {
      if (!d || previous.empty() || d->pairs.count(previous) == 0) continue;
      for (const auto& next : d->pairs.at(previous))
        wordHits.emplace_back(next.first, 0, 1.0, 0, "context");  // a repeat is dropped below
    }
  } else {
    bool letters = false;
    for (const Position& pos : in)
      for (const Option& o : pos.options)
        letters = letters || isLetter(o.c);
    if (!letters) {
      std::u32string typed;
      for (const Position& pos : in)
        typed += pos.typed;
      generated.push_back({toUtf8(typed), GENERATED_WORDS, 1.0, in.size(), "generated"});
    }

    // Abbreviations equal to the input.
    for (const Dict* d : {main, user}) {
      if (!d) continue;
      const int flag = d == main ? MAIN_ABBREVS : USER_ABBREVS;
      for (const auto& a : d->abbrevs) {
        if (stopped()) return false;
        std::u32string abbrev = fold(toU32(a.first));
        double p = abbrev.size() == in.size() ? prefixProb(in, abbrev) : 0;
        if (p <= 0) continue;
        for (const std::string& w : a.second) {
          Candidate& c = abbrevHits[w];
          c.word = w;
          c.flags |= flag;
          c.prob = std::max(c.prob, p);
          c.how = "abbrev";
        }
      }
    }

    // Completions, and with turbo the words holding the input's letters in order.
    for (const Dict* d : {main, user}) {
      if (!d) continue;
      for (const auto& w : d->words) {
        if (stopped()) return false;
        if (d == user && main && main->words.count(w.first)) continue;  // seen in main
        double p = prefixProb(in, w.second.folded);
        size_t end = 0;
        if (p > 0) {
          wordHits.emplace_back(w.first, 0, p, in.size(), "prefix");
        } else if (turbo > 0 && (p = subsequenceProb(in, w.second.folded, end)) > 0) {
          turboHits.emplace_back(w.first, 0, p, end, "turbo");
        }
      }
    }
  }

  // Score: (decayed user weight + main weight) x match probability, raised by a pair with the
  // context's last word. Context hits (empty input) are ranked by the pair alone.
  auto rate = [&](Candidate& c) {
    c.flags |= wordFlags(c.word);
    c.user = userWeight(c.word);
    c.main = mainWeight(c.word);
    c.pair = pairWeight(previous, c.word);
    c.score = in.empty() ? c.pair : (c.user + c.main) * c.prob * (1 + c.pair);
  };
  for (std::vector<Candidate>* list : {&wordHits, &turboHits})
    for (Candidate& c : *list) {
      if (stopped()) return false;
      rate(c);
    }
  sortByScore(turboHits);
  if (turbo == 1 && turboHits.size() > TURBO_BEST) turboHits.resize(TURBO_BEST);
  wordHits.insert(wordHits.end(), turboHits.begin(), turboHits.end());
  sortByScore(wordHits);

  std::vector<Candidate> abbrevs = values(abbrevHits);
  for (Candidate& c : abbrevs)
    rate(c);
  sortByScore(abbrevs);

  std::vector<Candidate> ordered = generated;
  ordered.insert(ordered.end(), abbrevs.begin(), abbrevs.end());
  ordered.insert(ordered.end(), wordHits.begin(), wordHits.end());

  const int shift = shiftFor(std::stoi(setting("shift")), in.empty() ? 0 : in[0].typed);
  std::set<std::string> seen;
  for (const Candidate& c : ordered) {
    if (results.size() == MAX_RESULTS) break;
    std::u32string text = applyShift(toU32(c.word), shift);
    Result r;
    r.text = toUtf8(text);
    if (!seen.insert(r.text).second) continue;
    if (setting("debug") == "1" && (c.flags & GENERATED_WORDS))
      r.debug = "generated: the input has no letters";
    else if (setting("debug") == "1")
      r.debug = std::string(c.how) + " p=" + formatNumber(c.prob) + " user=" +
                formatNumber(c.user) + " main=" + formatNumber(c.main) + " pair=" +
                formatNumber(c.pair) + " score=" + formatNumber(c.score);
    r.sourceFlags = c.flags;
    // Abbreviation hits do not contain the input, so their match point is 0.
    r.matchPoint = c.flags & (MAIN_ABBREVS | USER_ABBREVS) ? 0 : utf16Length(text, c.matchLen);
    results.push_back(r);
  }
  return !stopped();
}

}  // namespace belvonor

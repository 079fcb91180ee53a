// Belvonor engine: dictionaries, learning, settings and word expansion.
// All strings are UTF-8. Errors are thrown as belvonor::Error with a message.
#pragma once

#include <atomic>
#include <cstddef>
#include <map>
#include <set>
#include <stdexcept>
#include <string>
#include <utility>
#include <vector>

namespace belvonor {

struct Error : std::runtime_error {
  using std::runtime_error::runtime_error;
};

// Source flags, the same bits as com.belvonor.engine.Result.
enum : int {
  MAIN_WORDS = 0x01,
  MAIN_ABBREVS = 0x02,
  USER_WORDS = 0x04,
  USER_ABBREVS = 0x08,
  GENERATED_WORDS = 0x10,
};

struct WordEntry {
  double weight = 0;       // weight at `tick`; decays from there in user dictionaries
  long long tick = 0;      // the dictionary's tick when the word was last used
  std::u32string folded;   // lower-case form, used for matching
};

// One dictionary, as held in memory and in a .fxpn file.
struct Dict {
  long long tick = 0;                                          // words learned so far
  std::map<std::string, WordEntry> words;                      // word -> entry
  std::map<std::string, std::set<std::string>> abbrevs;        // abbrev -> words
  std::map<std::string, std::map<std::string, double>> pairs;  // lower-case previous word -> word -> weight
};

// Reads and writes the .fxpn format; `label` names the source in error messages.
Dict parseDict(const char* data, size_t length, const std::string& label);
std::string formatDict(const Dict& dict);
// A weight as a plain decimal with at most four places ("3", "2.5"), whatever the locale.
std::string formatNumber(double value);

struct Result {
  std::string text;
  std::string debug;
  int sourceFlags = 0;
  int matchPoint = 0;  // in UTF-16 units of text, as Java counts
};

class Engine {
 public:
  Engine();

  // Dictionaries, by id.
  void newDict(const std::string& id);
  void loadDict(const std::string& id, const std::string& fileName);
  void loadDict(const std::string& id, const std::string& label, const char* data, size_t length);
  void saveDict(const std::string& id, const std::string& fileName) const;
  void unloadDict(const std::string& id);
  void selectDict(const std::string& mainId, const std::string& userId);
  void gcDict(const std::string& id);

  // Learning and editing; all work on the selected user dictionary.
  void useWord(const std::string& word, const std::string& abbrev, bool inContext);
  void delWord(const std::string& word);
  void delAbbrev(const std::string& abbrev, const std::string& word);
  int queryWord(const std::string& word) const;
  int queryAbbrev(const std::string& word, const std::string& abbrev) const;
  // Words with their source flags, and (abbrev, word) links, each sorted as Java's
  // String.compareTo sorts their toString() ("abbrev -> word" for links).
  void dumpUserDict(std::vector<std::pair<std::string, int>>& words,
                    std::vector<std::pair<std::string, std::string>>& abbrevs) const;

  // Settings and telemetry.
  std::vector<std::string> settingKeys() const;
  std::string setting(const std::string& key) const;
  std::string settingDefault(const std::string& key) const;
  std::string settingDescription(const std::string& key) const;
  void setSetting(const std::string& key, const std::string& value);
  void resetSetting(const std::string& key);
  std::vector<std::string> telemetryKeys() const;
  std::string telemetry(const std::string& key) const;
  std::string telemetryDescription(const std::string& key) const;

  // Expands the input into results, best first. Returns false if interrupt() was called
  // while it ran.
  bool expand(const std::string& input, std::vector<Result>& results);
  // Safe to call from any thread.
  void interrupt();

 private:
  Dict& dict(const std::string& id);
  const Dict* mainDict() const;
  const Dict* userDict() const;
  Dict& selectedUserDict();
  long long halfLife() const;
  double decayed(const Dict& dict, const WordEntry& entry) const;
  double userWeight(const std::string& word) const;
  double mainWeight(const std::string& word) const;
  int wordFlags(const std::string& word) const;
  double pairWeight(const std::string& previous, const std::string& word) const;
  std::string contextWord() const;

  std::map<std::string, Dict> dicts_;
  std::string mainId_;
  std::string userId_;
  std::map<std::string, std::string> settings_;
  std::atomic<bool> interrupted_{false};
  long long expansions_ = 0;
  long long expansionsInterrupted_ = 0;
  long long wordsLearned_ = 0;
};

}  // namespace belvonor

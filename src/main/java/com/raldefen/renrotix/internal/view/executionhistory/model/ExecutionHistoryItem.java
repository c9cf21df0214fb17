/*
 * Holds one entry of the execution history: the connection it ran on, the entered text, the
 * detected script type, the processed script and when it ran, plus any earlier run times. Equality
 * and hashing use only the id, which starts as a random UUID, so two items with identical content
 * stay distinct. getDedupeKey gives the content-based identity instead, built from the connection
 * and hashes of the two texts. The typed source is an in-memory companion object and is not
 * persisted with the rest.
 */
package com.raldefen.renrotix.internal.view.executionhistory.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ExecutionHistoryItem {
  // Unique Id for item
  private String id = Utils.randomUuid();
  private String name;
  private String connection;
  private ScriptType type = ScriptType.apex;
  private String source;

  // Executed query/apex text
  private String text = null;

  // Actual script - can be soql, apex, sosl or any command
  private String processedScript = null;

  // Info about execution
  private ZonedDateTime executionDatetime = ZonedDateTime.now();
  /**
   * Starts empty; the setter swaps in the caller's list reference, and the getter hands back the
   * live list, so callers can append to it directly.
   */
  private List<ZonedDateTime> priorExecutions = new ArrayList<>();

  // Transient, excluded from serialization
  private transient Object typedSource;

  public ExecutionHistoryItem() {
  }

  /**
   * The text must be non-null, because trim() on null throws NullPointerException. The trimmed
   * text is stored, but the script type is detected from the untrimmed argument.
   */
  public ExecutionHistoryItem(String connection, String text) {
    this.connection = connection;
    this.text = text.trim();
    this.type = ScriptExecutor.instance.getScriptType(text);
  }

  public String getText() {
    return text;
  }

  /**
   * Stores the value as given, without the trimming the two-argument constructor applies.
   */
  public ExecutionHistoryItem setText(String soql) {
    this.text = soql;
    return this;
  }

  public ScriptType getType() {
    return type;
  }

  public ExecutionHistoryItem setType(ScriptType type) {
    this.type = type;
    return this;
  }

  /**
   * Any type other than apex counts as a query, so sosl, soql and command types all return true.
   */
  public boolean isQuery() {
    return type.isApex() ? false : true;
  }

  public String getConnection() {
    return connection;
  }

  public ExecutionHistoryItem setConnection(String connection) {
    this.connection = connection;
    return this;
  }

  public ZonedDateTime getExecutionDatetime() {
    return executionDatetime;
  }

  public String getId() {
    return id;
  }

  @Override
  public int hashCode() {
    // Uses only the id, matching equals. Changing the id with setId while the item sits in a
    // hash-based collection makes it unreachable there.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ExecutionHistoryItem other = (ExecutionHistoryItem) obj;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  public ExecutionHistoryItem setId(String id) {
    this.id = id;
    return this;
  }

  public String getSource() {
    return source;
  }

  public ExecutionHistoryItem setSource(String source) {
    this.source = source;
    return this;
  }

  public String getName() {
    return name;
  }

  public ExecutionHistoryItem setName(String name) {
    this.name = name;
    return this;
  }

  public Object getTypedSource() {
    return typedSource;
  }

  public ExecutionHistoryItem setTypedSource(Object typedSource) {
    this.typedSource = typedSource;
    return this;
  }

  public List<ZonedDateTime> getPriorExecutions() {
    return priorExecutions;
  }

  public ExecutionHistoryItem setPriorExecutions(List<ZonedDateTime> priorExecutions) {
    this.priorExecutions = priorExecutions;
    return this;
  }

  /**
   * Null text or processed script is hashed as an empty string. A null connection turns into the
   * literal "null" through string concatenation. For example, connection "dev" with some text and
   * no processed script gives "dev-" plus the text's MD5, then "-" plus the empty string's MD5.
   * Items with different ids but the same three values share one key.
   */
  public String getDedupeKey() {
    return connection + "-" + Dtils.getMd5Hash(Dtils.emptyIfNull(this.text)) + "-"
        + Dtils.getMd5Hash(Dtils.emptyIfNull(this.processedScript));
  }

  public String getProcessedScript() {
    return processedScript;
  }

  public ExecutionHistoryItem setProcessedScript(String processedScript) {
    this.processedScript = processedScript;
    return this;
  }

}

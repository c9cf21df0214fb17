/*
 * A singleton that owns the custom variables loaded from the workspace vars file, describes the
 * built-in rf.* variables, and replaces placeholders found by Dtils.extractVars. Resolution builds
 * a new case-insensitive map of standard values for a connection, then overlays every named custom
 * var, so a custom var with a standard name takes precedence. Single-field setters only save. Add,
 * bulk update, delete and clear also publish Vars_Refreshed so open widgets reload.
 */
package com.raldefen.renrotix.internal.variables;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.variables.model.Var;
import com.raldefen.renrotix.internal.variables.model.VarsContent;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.github.underscore.Tuple;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VariablesService {

  public static VariablesService instance = new VariablesService();

  /**
   * Loaded once when the singleton is created. save() writes the whole object back, so every
   * change must go through this one instance.
   */
  private VarsContent content =
      WorkspaceManager.INSTANCE.readObjectIgnoreErrors(WorkspaceManager.INSTANCE.getVarsFile(),
          VarsContent.class);

  private VariablesService() {}

  public List<Var> getCustomVars() {
    return content.getCustomVars();
  }

  public List<Field> getStandardVariablesList() {
    return Dtils.listOf( //
        new Field("rf.userId", FieldType.string) //
            .setDescription("User Id of current org user. Values are quoted."), //
        new Field("rf.userEmail", FieldType.string) //
            .setDescription("User Email of current org user. Values are auoted."), //
        new Field("rf.orgId", FieldType.string) //
            .setDescription("Org Id of current connection. Values are quoted."),
        new Field("rf.version", FieldType.string) //
            .setDescription(
                "Version of current sfdc connection. For ex., 42.0 or 45.0 etc. Values are not quoted."), //
        new Field("rf.sessionId", FieldType.string).setDescription(
            "Session Id of sfdc connection. Values are quoted"), //
        new Field("rf.now", FieldType.string) //
            .setDescription(
                "Current time in ISO 8601 format. Values are not quoted to be able to use in Soql"), //
        new Field("rf.today", FieldType.string) //
            .setDescription(
                "Today's date in ISO 8601 format. Values are not quoted to be able to use in Soql"));
  }

  /**
   * Replaces each extracted var with its resolved value and returns the new text plus the names
   * that resolved to null, which stay in the text unchanged. Blank text comes back as is, with no
   * missing vars. Every lookup rebuilds the full map through getValue.
   */
  public Tuple<String, List<String>> processVars(Connection conn, String text) {
    if (Dtils.isBlank(text))
      return new Tuple<>(text, new ArrayList<>());

    List<String> vars = Dtils.extractVars(text);
    List<String> missingVars = new ArrayList<>();
    for (String var : vars) {
      String value = getValue(conn, var);
      if (value == null) {
        missingVars.add(var);
        continue;
      }
      text = Dtils.replaceVar(text, var, value);
    }

    return new Tuple<>(text, missingVars);
  }


  /**
   * Same loop as processVars, but against a map the caller supplies. Lookups follow that map's own
   * key rules, not the case-insensitive map from getStandardVars.
   */
  public Tuple<String, List<String>> replaceVars(Map<String, String> values, String text) {
    List<String> vars = Dtils.extractVars(text);
    List<String> missingVars = new ArrayList<>();
    for (String var : vars) {
      String value = values.get(var);
      if (value == null) {
        missingVars.add(var);
        continue;
      }

      text = Dtils.replaceVar(text, var, value);
    }

    return new Tuple<>(text, missingVars);
  }


  /**
   * The time values are read from the clock on each call. Connection values are added only when
   * conn is not null. Id, user, session and email are wrapped in single quotes, while the version
   * is left bare, so rf.orgId becomes 'abc' but rf.version becomes 42.0.
   */
  public Map<String, String> getStandardVars(Connection conn) {
    Map<String, String> vars = Dtils.newMapIgnoreCase();
    vars.put("rf.now", TypeUtils.toString(ZonedDateTime.now()));
    vars.put("rf.today", TypeUtils.toString(LocalDate.now()));

    if (conn != null) {
      vars.put("rf.orgId", "'" + conn.getOrgInfo().getId() + "'");
      vars.put("rf.userId", "'" + conn.getSession().getUserId() + "'");
      vars.put("rf.sessionId", "'" + conn.getSession().getSessionId() + "'");
      vars.put("rf.userEmail", "'" + conn.getSession().getEmail() + "'");

      // the version is set under both rf.version and version
      vars.put("rf.version", conn.getSession().getVersion() + "");
      vars.put("version", conn.getSession().getVersion() + "");
    }

    return vars;
  }


  /**
   * A custom var uses its value for this connection unless that is blank, otherwise its default.
   * Quoting applies when the type is yes, or when it is auto and the value is not numeric, because
   * && binds tighter than ||. For example, auto with 42 stays 42, while auto with abc becomes
   * 'abc'.
   */
  private String getValue(Connection conn, String var) {
    Map<String, String> vars = getStandardVars(conn);
    getCustomVars().forEach(cvar -> {
      if (Dtils.isBlank(cvar.getName()))
        return;
      String value = cvar.getValue(conn == null ? null : conn.getName());
      if (Dtils.isBlank(value)) {
        value = cvar.getDefaultValue();
      }
      if (cvar.getQuoteType().isYes() || cvar.getQuoteType().isAuto() && !Dtils.isNumeric(value)) {
        value = "'" + value + "'";
      }

      vars.put(cvar.getName(), value);
    });

    return vars.get(var);
  }

  /**
   * Exact, case-sensitive match. A null name is compared as an empty string, and when several vars
   * share a name, any one of them may be returned.
   */
  public Var getCustomVar(String name) {
    return content.getCustomVars().stream().filter(cvar -> Dtils.emptyIfNull(cvar.getName()).equals(name))
        .findAny().orElse(null);
  }


  public VariablesService addCustomVar(Var var) {
    content.getCustomVars().add(var);
    saveAndPublish();
    return this;
  }


  public void setValue(Var var, String connName, String value) {
    var.setValue(connName, value);
    save();
  }


  public void setDefaultValue(Var var, String value) {
    var.setDefaultValue(value);
    save();
  }


  private void save() {
    WorkspaceManager.INSTANCE.saveObject(WorkspaceManager.INSTANCE.getVarsFile(), content);
  }


  public void setName(Var var, String name) {
    var.setName(name);
    save();
  }


  /**
   * Each line is split at its first '=' only, so values may contain '='. Blank lines are skipped,
   * names are trimmed but values are kept exactly, and a line without '=' sets an empty value. For
   * example, "a = x=1" sets var a to " x=1".
   */
  public void addUpdateMultiple(String text, String connName, boolean defaultValue) {
    Arrays.asList(text.split("\n")).forEach(pair -> {
      String[] parts = pair.split("=", 2);
      if (parts.length < 1 || Dtils.isBlank(pair)) {
        return;
      }

      Var var = getCustomVar(parts[0].trim());
      if (var == null) {
        var = new Var().setName(parts[0].trim());
        content.getCustomVars().add(var);
      }
      String value = parts.length >= 2 ? parts[1] : "";
      if (defaultValue) {
        var.setDefaultValue(value);
      } else {
        var.setValue(connName, value);
      }
    });

    saveAndPublish();
  }


  private void saveAndPublish() {
    save();
    EventService.instance.publish(Events.Vars_Refreshed);
  }


  /**
   * Replaces the list with a filtered copy that drops every var whose name equals any of the given
   * names.
   */
  public void deleteVars(List<Var> vars) {
    List<String> names = Dtils.map(vars, var -> var.getName());
    this.content.setCustomVars(this.content.getCustomVars().stream()
        .filter(var -> !names.contains(var.getName())).collect(Collectors.toList()));

    saveAndPublish();
  }


  /**
   * Values become empty strings instead of being removed, and getValue treats a blank value as
   * unset.
   */
  public void clearConnectionValue(String connName, List<Var> vars) {
    vars.forEach(var -> var.setValue(connName, ""));
    saveAndPublish();
  }


  /**
   * Each line is connection=value, split at the first '='. Unlike addUpdateMultiple, blank lines
   * are not skipped and reach setValue with an empty name.
   */
  public void editConnectionValues(Var var, String text) {
    Arrays.asList(text.split("\n")).forEach(pair -> {
      String[] parts = pair.split("=", 2);
      if (parts.length < 1) {
        return;
      }
      String value = parts.length >= 2 ? parts[1] : "";
      var.setValue(parts[0].trim(), value);
    });

    saveAndPublish();
  }

}

/*
 * Lists the kinds of value a set-cells operation can write, from constants to formulas.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

public enum SetCellsAction {
    set_null, set_true, set_false, current_datetime, current_date,
    new_value, formula,
    current_user_id, current_user_username, current_user_email,
    specified_value,
    replace_string
}

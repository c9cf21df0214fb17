/*
 * Public holder grouping the fields, standard-button, custom-button, page and related-list
 * comparison models for one layout comparison.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

public class ComparePageLayoutsModels {

  public ComparePageLayoutsModelFields fieldsModel;
  public ComparePageLayoutsModelButtons standardButtonsModel;
  public ComparePageLayoutsModelButtons customButtonsModel;
  public ComparePageLayoutsModelPages pagesModel;
  public ComparePageLayoutsModelRlists rlistsModel;

}

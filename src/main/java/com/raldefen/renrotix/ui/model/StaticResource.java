package com.raldefen.renrotix.ui.model;

/**
 * Object representing the Static Resource Metadata
 */
public class StaticResource extends Component 
{

}

/*
 * Value object carrying the selected category filter strings; Lombok supplies the getter, both
 * constructors, value equality and toString.
 */
package com.brabera.beepngo.offers;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CategoryFilterChangedEvent {
    private List<String> selectedFilters;
}

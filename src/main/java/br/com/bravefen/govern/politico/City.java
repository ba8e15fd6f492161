/*
 * Read-only serializable model of a city, its state and that state's country, exposed only through
 * getters. No constructor or setter here assigns any field, so each keeps its default (0 or null)
 * unless filled from outside these classes, as when CityApi returns City objects.
 */
package br.com.bravefen.govern.politico;

import java.io.Serializable;

public class City implements Serializable {

    private State estado;

    private int idCidade;

    private String nomeCidade;

    public State getEstado() {
        return estado;
    }

    public int getIdCidade() {
        return idCidade;
    }

    public String getNomeCidade() {
        return nomeCidade;
    }

    /**
     * State links to Country through pais, so a City reaches its country by getEstado().getPais(),
     * and either step may be null.
     */
    public static class State implements Serializable {

        private int idEstado;

        private String nomeEstado;

        private Country pais;

        private String regiao;

        private String siglaEstado;

        public int getIdEstado() {
            return idEstado;
        }

        public String getNomeEstado() {
            return nomeEstado;
        }

        public Country getPais() {
            return pais;
        }

        public String getRegiao() {
            return regiao;
        }

        public String getSiglaEstado() {
            return siglaEstado;
        }
    }

    public static class Country implements Serializable {

        private int idPais;

        private String nomePais;

        public int getIdPais() {
            return idPais;
        }

        public String getNomePais() {
            return nomePais;
        }
    }
}
